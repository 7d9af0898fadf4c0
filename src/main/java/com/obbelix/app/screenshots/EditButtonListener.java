/*
 * Routes every editor toolbar button to one ActivityEdit call, chosen by view id. Crop, draw and
 * rotate depend on editor.mode, while tool, panel, colour and size buttons act in any mode. Ids
 * not listed are ignored.
 */
package com.obbelix.app.screenshots;

import android.view.View;

class EditButtonListener implements View.OnClickListener {

    final ActivityEdit editor;

    EditButtonListener(ActivityEdit e) {
        editor = e;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCrop:
                // Cropping always runs in mode 0, so the mode is switched before the crop view is
                // shown.
                if (editor.mode != 0) editor.setMode(0);
                editor.showCropView(true);
                break;
            case R.id.btnDraw:
                // Draw and both rotate buttons act only when mode is non-zero; in mode 0 they
                // do nothing.
                if (editor.mode != 0) editor.toggleDrawTools();
                break;
            case R.id.btnEraser:
                // Tool numbers passed to selectTool are 0 for pen, 1 for marker and 2 for eraser.
                editor.selectTool(2);
                break;
            case R.id.btnMarker:
                editor.selectTool(1);
                break;
            case R.id.btnPen:
                editor.selectTool(0);
                break;
            case R.id.btnRotateLeft:
                if (editor.mode != 0) editor.rotateBitmap(-90);
                break;
            case R.id.btnRotateRight:
                if (editor.mode != 0) editor.rotateBitmap(90);
                break;
            case R.id.btnSize:
                // The size and colour toggles pass the two panels in opposite order.
                editor.toggleLayout(editor.sizeBarLayout, editor.colorPaletteLayout);
                break;
            case R.id.btnColor:
                editor.toggleLayout(editor.colorPaletteLayout, editor.sizeBarLayout);
                break;
            case R.id.btnColor1:
                // Colour and size buttons share selectOption and are told apart by its first and
                // last arguments; the middle one picks the entry within the group.
                editor.selectOption(17, 1, 1);
                break;
            case R.id.btnColor2:
                editor.selectOption(17, 2, 1);
                break;
            case R.id.btnColor3:
                editor.selectOption(17, 3, 1);
                break;
            case R.id.btnColor4:
                editor.selectOption(17, 4, 1);
                break;
            case R.id.btnColor5:
                editor.selectOption(17, 5, 1);
                break;
            case R.id.btnSize1:
                editor.selectOption(16, 11, 2);
                break;
            case R.id.btnSize2:
                editor.selectOption(16, 12, 2);
                break;
            case R.id.btnSize3:
                editor.selectOption(16, 13, 2);
                break;
            case R.id.btnSize4:
                editor.selectOption(16, 14, 2);
                break;
        }
    }
}
