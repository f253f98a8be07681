package com.cyteNia;

/**
 * The styleable attribute arrays that the project's custom views read by index.
 */
final class ViewAttrs {

	static final class Styleable {

		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
