/*
 * Marks a Runnable as a scheduled task without adding members.
 */
package com.obvobex.sdk;

interface ScheduledTask extends Runnable {
}
