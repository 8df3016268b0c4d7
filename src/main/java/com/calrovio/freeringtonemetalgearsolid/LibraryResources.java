package com.calrovio.freeringtonemetalgearsolid;

/**
 * The resources that the library views read.
 */
final class LibraryResources {

  private LibraryResources() {
  }

  static final class Styleable {

    /**
     * aspectMatch, heightRatio, ratioParentId and widthRatio, at indices 0 to 3.
     */
    static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

    private Styleable() {
    }
  }
}
