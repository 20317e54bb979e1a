/*
 * Lists the ways podcast episodes can play; streaming is the only one.
 */
package com.mivorio.dev455392.app946063;

/** How podcast episodes are played. */
public enum PlayerType {
    STREAM
}
