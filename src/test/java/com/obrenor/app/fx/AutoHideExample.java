/*
 * Starts a JavaFX application with one undecorated 300x200 window. The window is placed against
 * the chosen edge, centred along it, and handed to OnlyWindowAutoHide before it is shown.
 */
package com.obrenor.app.fx;

import java.util.List;

import com.obrenor.app.fx.OnlyWindowAutoHide.Position;

import javafx.application.Application;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Opens one window at an edge of the primary screen that hides when the mouse leaves it. The first
 * argument names the edge: TOP (the default), RIGHT, BOTTOM, LEFT or ALL (placed at the right edge).
 */
public class AutoHideExample extends Application {

	public static void main(String[] args) {
		launch(args);
	}

	@Override
	public void start(Stage stage) {
		List<String> args = getParameters().getRaw();
		// Position.valueOf throws IllegalArgumentException for any argument that is not exactly
		// one of the constant names, including differences in case.
		Position edge = args.isEmpty() ? Position.TOP : Position.valueOf(args.get(0));
		Rectangle2D bounds = Screen.getPrimary().getBounds();
		double width = 300;
		double height = 200;
		double x = (bounds.getWidth() - width) / 2;
		double y = (bounds.getHeight() - height) / 2;
		if (Position.TOP == edge) {
			y = 0;
		} else if (Position.BOTTOM == edge) {
			y = bounds.getHeight() - height;
		} else if (Position.LEFT == edge) {
			x = 0;
		} else {
			x = bounds.getWidth() - width;
		}

		stage.initStyle(StageStyle.UNDECORATED);
		stage.setScene(new Scene(new Label("Move the mouse out, then back in."), width, height));
		stage.setX(x);
		stage.setY(y);
		OnlyWindowAutoHide autoHide = new OnlyWindowAutoHide(stage);
		autoHide.setHidePosition(edge);
		stage.show();
	}
}
