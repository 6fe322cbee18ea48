package com.dravorio.demo;

/**
 * Shared app-wide values kept as public static fields, which are not final, so any class can
 * reassign them.
 */
public class GLOBALS {

    /**
     * GCM sender id (project number).
     */
    public static String GCM_PROJECT_NUM = "YOUR_GCM_PROJECT_NUMBER";

}
