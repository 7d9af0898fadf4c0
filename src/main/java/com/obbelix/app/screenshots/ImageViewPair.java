/*
 * Holds two image views together in one object.
 */
package com.obbelix.app.screenshots;

import android.widget.ImageView;

class ImageViewPair {
    ImageView primaryImage;
    ImageView secondaryImage;
}
