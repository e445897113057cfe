/*
 * Two choices for remote tracks: stream during playback, or download beforehand.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

/**
 * How the player gets remote tracks: streamed while playing, or downloaded first.
 */
public enum PlayerMode {
    STREAM,
    DOWNLOAD
}
