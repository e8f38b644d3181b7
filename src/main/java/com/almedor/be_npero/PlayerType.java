package com.almedor.be_npero;

/**
 * The kind of player that plays the audio; the app streams with the platform's player.
 */
enum PlayerType {
    /**
     * The only constant, so every PlayerType value is STREAM.
     */
    STREAM
}
