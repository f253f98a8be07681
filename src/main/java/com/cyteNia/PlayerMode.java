package com.cyteNia;

/**
 * How the player gets its tracks.
 */
enum PlayerMode {
	STREAM
}
