/*
 * Slides a JavaFX stage almost entirely off the edge of the primary screen when the mouse leaves
 * it, and slides it back when the mouse enters or the stage gains focus. The constructor registers
 * the mouse filters and property listeners. One shared Timeline animates four DoubleProperty
 * fields, and each change is copied into the stage's width, height, x or y. hide() records the
 * stage size, finds which screen edge the stage touches, and starts a hide animation only if that
 * edge equals hidePosition or hidePosition is ALL. show() reverses the move using the recorded
 * edge and size, and the hide and run flags stop either direction from starting while an animation
 * is still running.
 */
package com.obrenor.app.fx;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.input.MouseEvent;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

public class OnlyWindowAutoHide {

	private Stage window;
	private DoubleProperty width = new SimpleDoubleProperty(0);
	private DoubleProperty height = new SimpleDoubleProperty(0);
	private DoubleProperty x = new SimpleDoubleProperty(0);
	private DoubleProperty y = new SimpleDoubleProperty(0);
	private BooleanProperty running = new SimpleBooleanProperty(false);
	/**
	 * Full width and height recorded by checkSize before hiding; showLeft and showTop animate back
	 * to them, and location uses them for its edge tests.
	 */
	private double w;
	private double h;
	private Timeline timeline = new Timeline();
	/**
	 * Edge chosen by location at the last hide; show reads it to pick the reverse animation, and
	 * null means no edge matched.
	 */
	private Position position;
	/**
	 * Edge allowed to trigger hiding; ALL lets whichever edge location finds trigger it, and null
	 * means hiding never starts.
	 */
	private Position hidePosition = Position.TOP;// LEFT,RIGHT,TOP,BOTTOM,ALL

	/**
	 * hide stays true from the start of a hide animation until show begins; run stays true from
	 * the start of any animation until the timeline's finish handler clears it.
	 */
	boolean hide = false;
	boolean run = false;

	public OnlyWindowAutoHide(Stage window) {
		this.window = window;
		init();
		initWindow();
	}

	private void init() {
		timeline.setCycleCount(1);
		// With a cycle count of 1, auto-reverse never takes effect, so each play runs once from
		// the first key frame to the last.
		timeline.setAutoReverse(true);
		// Clearing run here is the only thing that lets the next show or hide begin; pausing
		// through check does not call this handler.
		timeline.setOnFinished(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent event) {
				run = false;
			}
		});
	}

	private void initWindow() {

		Scene scene = window.getScene();
		window.addEventFilter(MouseEvent.MOUSE_MOVED, mouseMoved);
		if (null != scene) {
			scene.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, mouseExited);
		} else {
			window.addEventFilter(MouseEvent.MOUSE_EXITED_TARGET, mouseExited);
		}
		window.addEventFilter(MouseEvent.MOUSE_ENTERED_TARGET, mouseEntered);
		window.addEventFilter(MouseEvent.MOUSE_DRAGGED, mouseDragged);

		// Focus reveals a hidden window even when no mouse-enter event arrives.
		window.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				if (newValue) {
					show();
				}
			}
		});

		window.xProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			}
		});
		window.yProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			}
		});

		width.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				window.setWidth(newValue.doubleValue());
			}

		});

		height.addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				window.setHeight(newValue.doubleValue());
			}
		});

		x.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				window.setX(newValue.doubleValue());
			}
		});

		y.addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				window.setY(newValue.doubleValue());
			}
		});
	}

	/**
	 * 鼠标移动
	 */
	EventHandler<MouseEvent> mouseMoved = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {

		}
	};

	EventHandler<MouseEvent> mouseEntered = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			show();
		}
	};

	EventHandler<MouseEvent> mouseExited = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			// Skipped when the window is maximized; isInside ignores exit events whose coordinates
			// still fall within the window, such as those from child nodes.
			if (!window.isMaximized() && !isInside(window, e)) {
				hide();
			}
		}
	};

	EventHandler<MouseEvent> mouseDragged = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
		}
	};

	/**
	 * Compares the event's local coordinates with the stage size using strict bounds, so a point
	 * exactly on the border (x = 0) counts as outside.
	 */
	public boolean isInside(Stage window, MouseEvent e) {
		boolean in = false;
		double width = window.getWidth();
		double height = window.getHeight();
		double x = e.getX();
		double y = e.getY();

		if (0 < x && x < width && 0 < y && y < height) {
			in = true;
		}
		return in;
	}

	/**
	 * Acts only when the window is hidden and idle; when position is null or ALL no branch
	 * matches, and hide stays true.
	 */
	public void show() {
		if (hide && !run) {
			if (Position.TOP == position) {
				this.hide = false;
				this.run = true;
				check();
				showTop();
			} else if (Position.RIGHT == position) {
				this.hide = false;
				this.run = true;
				check();
				showRight();
			} else if (Position.BOTTOM == position) {
				this.hide = false;
				this.run = true;
				check();
				showBottom();
			} else if (Position.LEFT == position) {
				this.hide = false;
				this.run = true;
				check();
				showLeft();
			}
		}

	}

	/**
	 * Grows the height from its collapsed value back to h, e.g. from 2 to 600 over 500 ms.
	 */
	public void showTop() {
		double nh = window.getHeight();
		KeyFrame from = new KeyFrame(Duration.ZERO, new KeyValue(height, nh));
		KeyFrame to = new KeyFrame(new Duration(500), new KeyValue(height, h));
		timeline.getKeyFrames().clear();
		timeline.getKeyFrames().add(from);
		timeline.getKeyFrames().add(to);
		timeline.play();
	}

	/**
	 * Moves x so the right edge meets the screen edge: with a screen width of 1920 and a window
	 * width of 400, the target x is 1520. The current width is used, because a right hide changes
	 * only x.
	 */
	public void showRight() {
		Screen screen = Screen.getPrimary();
		Rectangle2D bounds = screen.getBounds();
		double sw = bounds.getWidth();
		double nw = window.getWidth();
		double nowX = window.getX();
		double toX = sw - nw;
		KeyFrame from = new KeyFrame(Duration.ZERO, new KeyValue(x, nowX));
		KeyFrame to = new KeyFrame(new Duration(500), new KeyValue(x, toX));
		timeline.getKeyFrames().clear();
		timeline.getKeyFrames().add(from);
		timeline.getKeyFrames().add(to);
		timeline.play();
	}

	/**
	 * Moves y to screen height minus the window height, so the bottom edge returns to the screen
	 * edge.
	 */
	public void showBottom() {
		Screen screen = Screen.getPrimary();
		Rectangle2D bounds = screen.getBounds();
		double sh = bounds.getHeight();
		double nh = window.getHeight();
		double nowY = window.getY();
		double toY = sh - nh;
		KeyFrame from = new KeyFrame(Duration.ZERO, new KeyValue(y, nowY));
		KeyFrame to = new KeyFrame(new Duration(500), new KeyValue(y, toY));
		timeline.getKeyFrames().clear();
		timeline.getKeyFrames().add(from);
		timeline.getKeyFrames().add(to);
		timeline.play();
	}

	/**
	 * Widens the window back to the recorded width w; a left hide shrinks the width instead of
	 * moving x.
	 */
	public void showLeft() {
		double toWidth = w;
		double nowWidth = window.getWidth();
		KeyFrame from = new KeyFrame(Duration.ZERO, new KeyValue(width, nowWidth));
		KeyFrame to = new KeyFrame(new Duration(500), new KeyValue(width, toWidth));
		timeline.getKeyFrames().clear();
		timeline.getKeyFrames().add(from);
		timeline.getKeyFrames().add(to);
		timeline.play();
	}

	/**
	 * Works only when the window is visible and idle; checkSize must run before location, because
	 * location reads w and h.
	 */
	public void hide() {
		if (!hide && !run) {
			checkSize();
			location();

			if (position == hidePosition) {
				startHide(hidePosition);
			} else if (null != hidePosition && hidePosition == Position.ALL) {
				startHide(position);
			}
		}
	}

	/**
	 * Skipped while hidden or while the running property is set, so the collapsed size never
	 * overwrites the recorded full size.
	 */
	private void checkSize() {
		if (!isRunning() && !hide) {
			w = window.getWidth();
			h = window.getHeight();
		}
	}

	/**
	 * Tests the edges in order top, right, bottom, left, and the first match wins, so a window in
	 * the top-left corner counts as TOP. Example: screen width 1920, x 1600 and w 400 give 2000 >=
	 * 1920, which is RIGHT.
	 */
	public void location() {
		Screen screen = Screen.getPrimary();
		Rectangle2D bounds = screen.getBounds();
		double sw = bounds.getWidth();
		double sh = bounds.getHeight();
		double x = window.getX();
		double y = window.getY();

		if (y <= 0) {
			position = Position.TOP;
		} else if (x + w >= sw) {
			position = Position.RIGHT;
		} else if (y + h >= sh) {
			position = Position.BOTTOM;
		} else if (x <= 0) {
			position = Position.LEFT;
		} else {
			position = null;
		}
	}

	/**
	 * Sets the flags before starting the animation, so events that arrive during the 500 ms cannot
	 * start another move.
	 */
	public void startHide(Position position) {

		if (Position.TOP == position) {
			this.hide = true;
			this.run = true;
			check();
			hideTop();
		} else if (Position.RIGHT == position) {
			this.hide = true;
			this.run = true;
			check();
			hideRight();
		} else if (Position.BOTTOM == position) {
			this.hide = true;
			this.run = true;
			check();
			hideBottom();
		} else if (Position.LEFT == position) {
			this.hide = true;
			this.run = true;
			check();
			hideLeft();
		}
	}

	/**
	 * Leaves a 2-pixel strip visible; if the window sits above the screen, the strip covers the
	 * offset: y = -10 gives a height of 12, so the bottom edge ends at 2.
	 */
	public void hideTop() {
		double y = window.getY();
		double toHeight = y < 0 ? 2 - y : 2;
		double nowHeight = window.getHeight();
		KeyFrame from = new KeyFrame(Duration.ZERO, new KeyValue(height, nowHeight));
		KeyFrame to = new KeyFrame(new Duration(500), new KeyValue(height, toHeight));
		timeline.getKeyFrames().clear();
		timeline.getKeyFrames().add(from);
		timeline.getKeyFrames().add(to);
		timeline.play();
	}

	/**
	 * Moves x to 2 pixels inside the right screen edge and keeps the width.
	 */
	public void hideRight() {
		Screen screen = Screen.getPrimary();
		Rectangle2D bounds = screen.getBounds();
		double sw = bounds.getWidth();
		double nowX = window.getX();
		double toX = sw - 2;
		KeyFrame from = new KeyFrame(Duration.ZERO, new KeyValue(x, nowX));
		KeyFrame to = new KeyFrame(new Duration(500), new KeyValue(x, toX));
		timeline.getKeyFrames().clear();
		timeline.getKeyFrames().add(from);
		timeline.getKeyFrames().add(to);
		timeline.play();
	}

	/**
	 * Moves y to 2 pixels above the bottom of the screen and keeps the height.
	 */
	public void hideBottom() {
		Screen screen = Screen.getPrimary();
		Rectangle2D bounds = screen.getBounds();
		double sh = bounds.getHeight();
		double nowY = window.getY();
		double toY = sh - 2;
		KeyFrame from = new KeyFrame(Duration.ZERO, new KeyValue(y, nowY));
		KeyFrame to = new KeyFrame(new Duration(500), new KeyValue(y, toY));
		timeline.getKeyFrames().clear();
		timeline.getKeyFrames().add(from);
		timeline.getKeyFrames().add(to);
		timeline.play();
	}

	/**
	 * Same 2-pixel strip as hideTop, but horizontal: x = -5 gives a width of 7.
	 */
	public void hideLeft() {
		double x = window.getX();
		double toWidth = x < 0 ? 2 - x : 2;
		double nowWidth = window.getWidth();
		KeyFrame from = new KeyFrame(Duration.ZERO, new KeyValue(width, nowWidth));
		KeyFrame to = new KeyFrame(new Duration(500), new KeyValue(width, toWidth));
		timeline.getKeyFrames().clear();
		timeline.getKeyFrames().add(from);
		timeline.getKeyFrames().add(to);
		timeline.play();
	}

	/**
	 * Pauses a timeline that is still running before the caller replaces its key frames.
	 */
	public void check() {
		if (timeline.getStatus() == Animation.Status.RUNNING) {
			timeline.pause();
		}
	}

	/**
	 * Changes only through setRunning; checkSize reads it to decide whether it may record the
	 * size.
	 */
	public boolean isRunning() {
		return running.getValue();
	}

	public void setRunning(boolean running) {
		this.running.setValue(running);
	}

	/**
	 * LEFT, RIGHT, TOP and BOTTOM are results of location; ALL is meaningful only as a
	 * hidePosition.
	 */
	public enum Position {

		LEFT, RIGHT, TOP, BOTTOM, ALL

	}

	public void setHidePosition(Position hidePosition) {
		this.hidePosition = hidePosition;
	}
}
