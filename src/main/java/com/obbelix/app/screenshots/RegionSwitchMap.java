package com.obbelix.app.screenshots;

/**
 * Declares no fields or methods.
 */
class RegionSwitchMap {
}
