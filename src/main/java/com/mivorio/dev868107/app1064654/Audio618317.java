package com.mivorio.dev868107.app1064654;

/**
 * A playlist screen built on Audio618253.
 */
public class Audio618317 extends Audio618253 {
}
