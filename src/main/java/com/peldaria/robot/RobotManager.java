package com.peldaria.robot;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;

/**
 * Clicks and captures the local screen through java.awt.Robot. Construction fails when there is no
 * display.
 */
public class RobotManager {
    private final Robot robot;

    public RobotManager() throws Exception {
        robot = new Robot();
    }

    public void clickXY(int x, int y) {
        robot.mouseMove(x, y);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        robot.waitForIdle();
    }

    public BufferedImage takeScreenshot() {
        return robot.createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
    }
}
