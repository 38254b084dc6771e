/*
 * Drives OnlyWindowAutoHide on real undecorated windows with a JavaFX Robot and checks where each
 * window ends up after the pointer leaves or returns, or focus changes. Every toolkit call goes
 * through fx, which queues a task on the FX thread and blocks the JUnit thread for its result.
 * poll repeats such reads until a condition holds or time runs out. open records each window in
 * stages for closeWindows and keeps its OnlyWindowAutoHide as user data, which expect reads.
 */
package com.obrenor.app.fx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.obrenor.app.fx.OnlyWindowAutoHide.Position;

import javafx.application.Platform;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.robot.Robot;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Each job of OnlyWindowAutoHide on a real window under the real pointer. Windows are 300x200 and
 * hold a 100x100 child at (50, 50).
 */
class OnlyWindowAutoHideTest {

	private static final double W = 300;
	private static final double H = 200;
	/**
	 * Created on the FX thread in startToolkit, together with the primary screen size in sw and
	 * sh, and shared by all tests.
	 */
	private static Robot robot;
	private static double sw;
	private static double sh;
	private final List<Stage> stages = new ArrayList<Stage>();

	@BeforeAll
	static void startToolkit() throws Exception {
		CountDownLatch started = new CountDownLatch(1);
		// Without this, closing the last window in closeWindows would shut the toolkit down, and
		// Platform.startup may only run once.
		Platform.setImplicitExit(false);
		Platform.startup(started::countDown);
		assertTrue(started.await(10, TimeUnit.SECONDS));
		run(() -> {
			robot = new Robot();
			Rectangle2D bounds = Screen.getPrimary().getBounds();
			sw = bounds.getWidth();
			sh = bounds.getHeight();
		});
	}

	@AfterEach
	void closeWindows() throws Exception {
		run(() -> stages.forEach(Stage::close));
	}

	@Test
	void hidesAtTheTopByDefaultAndComesBackWhenThePointerEntersTheStrip() throws Exception {
		double x = (sw - W) / 2;
		// Ten pixels above the screen, so the hidden bounds keep y = -10 and shrink the height to
		// 12, leaving rows 0 and 1 on screen.
		Stage stage = open(x, -10, null);
		leave(stage);
		expect(stage, new Rectangle2D(x, -10, W, 12));
		move(x + W / 2, 1);
		expect(stage, new Rectangle2D(x, -10, W, H));
	}

	@Test
	void hidesAtTheRightEdge() throws Exception {
		double y = (sh - H) / 2;
		Stage stage = open(sw - W, y, Position.RIGHT);
		leave(stage);
		// Once hidden, x is sw - 2, so two columns stay on screen, and the pointer at sw - 1 lands
		// in them.
		expect(stage, new Rectangle2D(sw - 2, y, W, H));
		move(sw - 1, y + H / 2);
		expect(stage, new Rectangle2D(sw - W, y, W, H));
	}

	@Test
	void hidesAtTheBottomEdge() throws Exception {
		double x = (sw - W) / 2;
		Stage stage = open(x, sh - H, Position.BOTTOM);
		leave(stage);
		expect(stage, new Rectangle2D(x, sh - 2, W, H));
		move(x + W / 2, sh - 1);
		expect(stage, new Rectangle2D(x, sh - H, W, H));
	}

	@Test
	void hidesAtTheLeftEdge() throws Exception {
		double y = (sh - H) / 2;
		Stage stage = open(-5, y, Position.LEFT);
		leave(stage);
		// Opened at x = -5, the hidden width is 7, so the window still ends at x = 2.
		expect(stage, new Rectangle2D(-5, y, 7, H));
		move(1, y + H / 2);
		expect(stage, new Rectangle2D(-5, y, W, H));
	}

	@Test
	void allHidesAtTheTopFirstAndNotAwayFromTheEdges() throws Exception {
		// Touching both the top and right edges, an ALL window is expected to shrink upward, while
		// the centred one touches no edge and must not move.
		Stage corner = open(sw - W, 0, Position.ALL);
		leave(corner);
		expect(corner, new Rectangle2D(sw - W, 0, W, 2));
		Stage middle = open((sw - W) / 2, (sh - H) / 2, Position.ALL);
		leave(middle);
		stays(middle);
	}

	@Test
	void gainingFocusBringsAHiddenWindowBack() throws Exception {
		double x = (sw - W) / 2;
		Stage stage = open(x, 0, null);
		leave(stage);
		expect(stage, new Rectangle2D(x, 0, W, 2));
		Stage other = open(x, (sh - H) / 2, null);
		run(other::requestFocus);
		// The hidden stage must have lost focus first, or requesting focus below would change
		// nothing.
		assertTrue(poll(() -> other.isFocused() && !stage.isFocused(), Boolean::booleanValue, 5000));
		run(stage::requestFocus);
		expect(stage, new Rectangle2D(x, 0, W, H));
	}

	@Test
	void staysShownWhenMaximizedOffItsEdgeOrInsideTheWindow() throws Exception {
		double x = (sw - W) / 2;
		double topX = sw - W - 10;
		// Opened first: under Xvfb, a window shown a moment ago may miss the pointer's moves inside it.
		Stage top = open(topX, 0, null);
		Stage maximized = open(x, 0, null);
		run(() -> maximized.setMaximized(true));
		leave(maximized);
		stays(maximized);
		run(maximized::close);

		// Set to hide at the right edge but placed at the top centre, away from that edge.
		Stage right = open(x, 0, Position.RIGHT);
		leave(right);
		stays(right);

		Node child = ((Pane) top.getScene().getRoot()).getChildren().get(0);
		// Onto the child at (50, 50) and then beside it: the pointer leaves the child but not the
		// window, which must stay shown.
		move(topX + 100, 100);
		assertTrue(poll(child::isHover, Boolean::booleanValue, 5000));
		move(topX + 200, 100);
		assertFalse(poll(child::isHover, Boolean.FALSE::equals, 5000));
		stays(top);
	}

	@Test
	void isInsideCountsTheBorderAsOutside() throws Exception {
		Stage stage = fx(() -> {
			Stage window = new Stage();
			window.setWidth(W);
			window.setHeight(H);
			return window;
		});
		OnlyWindowAutoHide autoHide = fx(() -> new OnlyWindowAutoHide(stage));
		// With x and y used as both scene and screen coordinates, the middle counts as inside,
		// while x = 0 and x = W count as outside.
		assertTrue(autoHide.isInside(stage, exited(W / 2, H / 2)));
		assertFalse(autoHide.isInside(stage, exited(0, H / 2)));
		assertFalse(autoHide.isInside(stage, exited(W, H / 2)));
	}

	private Stage open(double x, double y, Position hidePosition) throws Exception {
		return fx(() -> {
			Stage stage = new Stage(StageStyle.UNDECORATED);
			stage.setScene(new Scene(new Pane(new Rectangle(50, 50, 100, 100)), W, H));
			stage.setX(x);
			stage.setY(y);
			OnlyWindowAutoHide autoHide = new OnlyWindowAutoHide(stage);
			// Null keeps the default position, which the first test expects to be the top.
			if (null != hidePosition) {
				autoHide.setHidePosition(hidePosition);
			}
			stage.setUserData(autoHide);
			stage.show();
			stages.add(stage);
			return stage;
		});
	}

	/** Moves the pointer into the window's middle, then out to a point that no window covers. */
	private static void leave(Stage stage) throws Exception {
		Node root = stage.getScene().getRoot();
		run(() -> robot.mouseMove(stage.getX() + W / 2, stage.getY() + H / 2));
		// Waiting for hover to turn on and then off makes sure the window really saw the pointer
		// enter and leave.
		assertTrue(poll(root::isHover, Boolean::booleanValue, 5000));
		move(sw / 4, sh / 4);
		assertFalse(poll(root::isHover, Boolean.FALSE::equals, 5000));
	}

	private static void move(double x, double y) throws Exception {
		run(() -> robot.mouseMove(x, y));
	}

	/**
	 * Waits for the slide to end at the bounds given. The stage can report a move's last pixel from
	 * the screen before the slide has ended, and until then the pointer can't bring it back.
	 */
	private static void expect(Stage stage, Rectangle2D bounds) throws Exception {
		OnlyWindowAutoHide autoHide = (OnlyWindowAutoHide) stage.getUserData();
		// The reading is null while autoHide.run is true, so bounds::equals rejects it and polling
		// goes on until the slide has ended.
		assertEquals(bounds, poll(() -> autoHide.run ? null : bounds(stage), bounds::equals, 5000));
	}

	/** Waits longer than a slide takes for the bounds to change, and fails if they do. */
	private static void stays(Stage stage) throws Exception {
		Rectangle2D shown = fx(() -> bounds(stage));
		// Polling stops as soon as the bounds differ. If they never do, the last, unchanged
		// reading comes back and the assertion passes.
		assertEquals(shown, poll(() -> bounds(stage), b -> !shown.equals(b), 1500));
	}

	private static Rectangle2D bounds(Stage stage) {
		return new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
	}

	private static MouseEvent exited(double x, double y) {
		return new MouseEvent(MouseEvent.MOUSE_EXITED, x, y, x, y, MouseButton.NONE, 0, false, false, false,
				false, false, false, false, false, false, false, null);
	}

	/** Reads value on the FX thread until done accepts it or the time is up; returns the last reading. */
	private static <T> T poll(Callable<T> value, Predicate<T> done, long millis) throws Exception {
		long deadline = System.currentTimeMillis() + millis;
		T now = fx(value);
		// done is tested at least once, and at the deadline the last reading is returned for the
		// caller's assertion.
		while (!done.test(now) && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			now = fx(value);
		}
		return now;
	}

	private static void run(Runnable task) throws Exception {
		fx(Executors.callable(task));
	}

	private static <T> T fx(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<T>(task);
		Platform.runLater(future);
		// An exception in the task comes back as ExecutionException, and a task not done in ten
		// seconds as TimeoutException.
		return future.get(10, TimeUnit.SECONDS);
	}
}
