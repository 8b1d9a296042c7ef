package com.bramelia.common.tenant.game;

/**
 * Interprets the "category / enabled_technologies" pair of a game:
 *
 *   - category          : the game's grouping label (e.g. "Theme Based").
 *   - enabled_technologies : the delimited engine token list
 *                         (e.g. "THEME_BASED,PREMIUM,SPEED").
 *
 * Pure, dependency-free, tolerant of null.
 */
public final class GameKind {

    /** Category label for themed games. */
    public static final String THEME_CATEGORY = "Theme Based";
    /** Engine token (a member of enabled_technologies) selecting the themed track. */
    public static final String THEME_TECHNOLOGY = "THEME_BASED";
    /** Event-booking engine token (a {@link #technologiesIncludeThemeEngine} member). */
    public static final String EVENT_TECHNOLOGY = "EVENT_BOOKING";

    private GameKind() {
    }

    /**
     * True when the category is the themed grouping label (case-insensitive,
     * surrounding whitespace ignored).
     */
    public static boolean isTheme(String gameCategory) {
        // Surrounding spaces and case are ignored, so " theme based " matches; null gives false.
        return gameCategory != null && THEME_CATEGORY.equalsIgnoreCase(gameCategory.trim());
    }

    /**
     * True when the engine list contains the THEME_BASED token (case-
     * insensitive, not a substring of another token).
     */
    public static boolean technologiesIncludeTheme(String enabledTechnologies) {
        return hasToken(enabledTechnologies, THEME_TECHNOLOGY);
    }

    /**
     * True when the engine list contains THEME_BASED or EVENT_BOOKING.
     */
    public static boolean technologiesIncludeThemeEngine(String enabledTechnologies) {
        return hasToken(enabledTechnologies, THEME_TECHNOLOGY)
                || hasToken(enabledTechnologies, EVENT_TECHNOLOGY);
    }

    /** Case-insensitive exact-token membership; any character other than A-Z, 0-9 or '_' separates tokens. */
    public static boolean hasToken(String enabledTechnologies, String token) {
        // Null or blank lists hold no tokens.
        if (enabledTechnologies == null || enabledTechnologies.isBlank()) {
            return false;
        }
        // Upper-casing first lets "theme_based" match; splitting on anything outside A-Z, 0-9 and
        // '_' means "THEME_BASED_X" does not match THEME_BASED. The token argument itself is
        // compared as given, so it must already be upper case.
        for (String t : enabledTechnologies.toUpperCase().split("[^A-Z0-9_]+")) {
            // A leading separator yields an empty first element; it cannot equal a non-empty
            // token.
            if (token.equals(t)) {
                return true;
            }
        }
        return false;
    }
}
