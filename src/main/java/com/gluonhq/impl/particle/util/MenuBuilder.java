/*
 * Parses text menu definitions such as "File -> [Open, ---, Exit]" into ControlsFX action groups.
 * Text before "->" names the group, items are split on commas or taken from brackets, each name is
 * resolved through ActionMap, and nested definitions are built recursively.
 */
package com.gluonhq.impl.particle.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.controlsfx.control.action.Action;
import org.controlsfx.control.action.ActionGroup;
import org.controlsfx.control.action.ActionMap;
import org.controlsfx.control.action.ActionUtils;

public class MenuBuilder {

    private static final String MENU_ARROW = "->";
    private static final String MENU_START_BRACE = "[";
    private static final String MENU_END_BRACE = "]";
    private static final String MENU_SEPARATOR = ",";
    
    private MenuBuilder() {
    }
    
    /**
     * Adds one entry per string, in order; a string without "->" adds a null entry.
     */
    public static Collection<Action> run(String... menuStrings) {
        if (menuStrings == null || menuStrings.length == 0) {
            return Collections.emptyList();
        }
        List<Action> actions = new ArrayList<>();
        for (String menuDef : menuStrings) {
            actions.add(buildMenu(menuDef));
        }
        return actions;
    }

    private static ActionGroup buildMenu(String menuDef) {
        int menuDefIndex = menuDef.indexOf(MENU_ARROW);
        if (menuDefIndex == -1) {
            return null;
        }
        String menuName = menuDef.substring(0, menuDefIndex).trim();
        ActionGroup actionGroup = new ActionGroup(menuName);
        // Items start after the first '[' anywhere in the definition, otherwise right after the
        // arrow. For "File -> [Open, Save]" the name is "File", parsing starts at index 9, "Open"
        // ends at the comma, and " Save]" runs to the end and its bracket is stripped below.
        int startIndex = menuDef.contains(MENU_START_BRACE) ? menuDef.indexOf(MENU_START_BRACE) + 1 : menuDefIndex + MENU_ARROW.length();
        while (startIndex < menuDef.length()) {
            int end = findEndIndex(menuDef, startIndex);
            String nextItem = menuDef.substring(startIndex, end).trim();
            startIndex = end + 1;
            if (nextItem.contains(MENU_ARROW)) {
                actionGroup.getActions().add(buildMenu(nextItem));
            } else {
                int openBrace = nextItem.indexOf(MENU_START_BRACE);
                int closeBrace = nextItem.indexOf(MENU_END_BRACE);
                if (openBrace != -1 || closeBrace != -1) {
                    String[] itemNames = nextItem.substring(openBrace + 1, closeBrace).split(MENU_SEPARATOR);
                    for (String name : itemNames) {
                        actionGroup.getActions().add(createAction(name));
                    }
                } else {
                    actionGroup.getActions().add(createAction(nextItem));
                }
            }
        }
        return actionGroup;
    }
    
    /**
     * An item ends at the next comma unless an arrow comes first; otherwise it runs through the
     * next ']' inclusive, or to the end of the string.
     */
    private static int findEndIndex(String menuDef, int startIndex) {
        int nextMenuArrow = menuDef.indexOf(MENU_ARROW, startIndex);
        int nextComma = menuDef.indexOf(MENU_SEPARATOR, startIndex);
        if (nextComma != -1 && (nextComma < nextMenuArrow || nextMenuArrow == -1)) {
            return nextComma;
        }
        int endBrace = menuDef.indexOf(MENU_END_BRACE, startIndex);
        return endBrace == -1 ? menuDef.length() : endBrace + 1;
    }

    private static Action createAction(String name) {
        String trimmedName = name.trim();
        // Names starting with three dashes become the shared separator action instead of an
        // ActionMap lookup.
        if (trimmedName.startsWith("---")) {
            return ActionUtils.ACTION_SEPARATOR;
        }
        return ActionMap.action(trimmedName);
    }
    
}
