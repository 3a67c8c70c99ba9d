/*
 * Checks a Particle shown in a stage. It covers action classes registered at startup, menus built
 * from a text description, a toolbar and status bar shown only while they have content, and the
 * free-edition banner shown without a license class. Each batch of assertions runs in one
 * FxSupport.call, so a failure on the JavaFX thread fails the test through the returned future.
 */
package com.gluonhq.particle.application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.particle.FxSupport;
import com.gluonhq.particle.annotation.ParticleActions;

import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.ToolBar;

import org.controlsfx.control.NotificationPane;
import org.controlsfx.control.StatusBar;
import org.controlsfx.control.action.ActionMap;
import org.controlsfx.control.action.ActionProxy;
import org.junit.jupiter.api.Test;

class ParticleTest {

    /**
     * Each method becomes an action named after it, such as "open", labelled with its ActionProxy
     * text.
     */
    @ParticleActions
    public static class SampleActions {
        @ActionProxy(text = "Open")
        public void open() { }

        @ActionProxy(text = "Recent A")
        public void recentA() { }

        @ActionProxy(text = "Recent B")
        public void recentB() { }

        @ActionProxy(text = "Close")
        public void close() { }
    }

    @Test
    void actionsAreRegisteredAndBuildMenusAndToolBar() throws Exception {
        Particle particle = FxSupport.showParticle("particle");
        FxSupport.call(() -> {
            assertNotNull(ActionMap.action("open"), "@ParticleActions class registered at init");

            // The description reads Name -> [items]. Items are action names, a nested Name ->
            // [...] makes a submenu, and --- makes a separator, so File gets four items: Open, the
            // Recent submenu, a separator and Close.
            particle.buildMenu("File -> [open, Recent -> [recentA, recentB], ---, close]");
            // The menu bar and toolbar are found by their CSS style classes.
            MenuBar menuBar = (MenuBar) particle.lookup(".menu-bar");
            Menu file = menuBar.getMenus().get(0);
            assertEquals("File", file.getText());
            List<MenuItem> items = file.getItems();
            assertEquals(4, items.size());
            assertEquals("Open", items.get(0).getText());
            Menu recent = assertInstanceOf(Menu.class, items.get(1));
            assertEquals("Recent", recent.getText());
            assertEquals("Recent A", recent.getItems().get(0).getText());
            assertEquals("Recent B", recent.getItems().get(1).getText());
            assertInstanceOf(SeparatorMenuItem.class, items.get(2));
            assertEquals("Close", items.get(3).getText());

            // Each call appends menus to the same bar: Help becomes the second menu, Go the third
            // at index 2 and Tools the fourth at index 3.
            particle.buildMenu("Help -> [open]");
            assertEquals(2, menuBar.getMenus().size(), "a second call adds menus");
            // A missing space after the comma still splits the items, giving Open and a Recent
            // submenu that holds only Recent A.
            particle.buildMenu("Go -> [open,Recent -> [recentA]]");
            List<MenuItem> go = menuBar.getMenus().get(2).getItems();
            assertEquals(2, go.size());
            assertEquals("Open", go.get(0).getText());
            Menu goRecent = assertInstanceOf(Menu.class, go.get(1));
            assertEquals("Recent", goRecent.getText());
            assertEquals(1, goRecent.getItems().size());
            assertEquals("Recent A", goRecent.getItems().get(0).getText());
            particle.buildMenu("Tools -> open, close");
            List<MenuItem> tools = menuBar.getMenus().get(3).getItems();
            assertEquals(2, tools.size(), "a menu with no braces lists the items after its arrow");
            assertEquals("Open", tools.get(0).getText());
            assertEquals("Close", tools.get(1).getText());

            ToolBar toolBar = (ToolBar) particle.lookup(".tool-bar");
            // The toolbar stays hidden while it has no actions and shows one item per added
            // action.
            assertFalse(toolBar.isVisible());
            particle.getToolBarActions().add(ActionMap.action("open"));
            assertTrue(toolBar.isVisible());
            assertEquals(1, toolBar.getItems().size());
            particle.getToolBarActions().clear();
            assertFalse(toolBar.isVisible());

            // Unregistering removes the class's actions from ActionMap, and registering adds them
            // back, so one class can be registered again.
            particle.unregisterActions(SampleActions.class);
            assertNull(ActionMap.action("open"));
            particle.registerActions(SampleActions.class);
            assertNotNull(ActionMap.action("open"));
            return null;
        });
    }

    @Test
    void statusBarShowsOnlyWhileItHasContent() throws Exception {
        Particle particle = FxSupport.showParticle("particle");
        FxSupport.call(() -> {
            StatusBar statusBar = particle.getStatusBar();
            // The bar is visible while it has any content: non-empty text, right items or a
            // progress value. An empty string hides it again.
            assertFalse(statusBar.isVisible());
            statusBar.setText("Ready");
            assertTrue(statusBar.isVisible());
            statusBar.setText("");
            assertFalse(statusBar.isVisible());
            statusBar.getRightItems().add(new Label("right"));
            assertTrue(statusBar.isVisible());
            statusBar.getRightItems().clear();
            // With the right items cleared and the text empty, a progress of 0.5 alone keeps the
            // bar shown.
            statusBar.setProgress(0.5);
            assertTrue(statusBar.isVisible());
            return null;
        });
    }

    @Test
    void withoutLicenseClassTheFreeEditionBannerShows() throws Exception {
        Particle particle = FxSupport.showParticle("particle");
        // The banner is looked up at once but may show only later, so waitFor polls isShowing
        // until it returns true.
        NotificationPane banner = (NotificationPane) FxSupport.call(() -> particle.lookup(".notification-pane"));
        FxSupport.waitFor(banner::isShowing);
        FxSupport.call(() -> {
            assertTrue(banner.getText().contains("(Free Edition) in use."));
            assertEquals(1, banner.getActions().size());
            assertEquals("Learn More", banner.getActions().get(0).getText());
            return null;
        });
    }
}
