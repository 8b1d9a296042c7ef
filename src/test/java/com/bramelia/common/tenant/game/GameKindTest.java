/*
 * Checks GameKind's token rules. isTheme accepts a padded lower-case " theme based " and rejects
 * null. Technology lists split on commas, semicolons or pipes and match whole tokens
 * case-insensitively, so THEME_BASED_X does not count and a blank list matches nothing.
 */
package com.bramelia.common.tenant.game;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GameKindTest {

    @Test
    void tokenRules() {
        assertTrue(GameKind.isTheme(" theme based "));
        assertFalse(GameKind.isTheme(null));
        assertTrue(GameKind.technologiesIncludeTheme("premium, theme_based;SPEED"));
        assertFalse(GameKind.technologiesIncludeTheme("THEME_BASED_X,PREMIUM"));
        assertFalse(GameKind.technologiesIncludeTheme("  "));
        assertTrue(GameKind.technologiesIncludeThemeEngine("SPEED|event_booking"));
        assertFalse(GameKind.technologiesIncludeThemeEngine("SPEED,PREMIUM"));
    }
}
