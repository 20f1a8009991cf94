package com.belnorio.boukhater.coran.quran.alagate;

/**
 * How a remote track is played: streamed, or downloaded first.
 */
public enum PlayerType
{
    STREAM,
    DOWNLOAD
}
