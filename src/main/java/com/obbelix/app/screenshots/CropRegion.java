/*
 * Enumerates six constants: out of bounds, center, and four corner positions.
 */
package com.obbelix.app.screenshots;

enum CropRegion {

    OUT_OF_BOUNDS,
    CENTER,
    LEFT_TOP,
    RIGHT_TOP,
    LEFT_BOTTOM,
    RIGHT_BOTTOM;
}
