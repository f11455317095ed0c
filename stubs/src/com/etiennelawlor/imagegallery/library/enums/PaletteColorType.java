package com.etiennelawlor.imagegallery.library.enums;

// Stand-in for the image gallery library's PaletteColorType: the palette colour asked for behind
// the images (the stand-in gallery always uses black).
public enum PaletteColorType {
    DARK_MUTED
}
