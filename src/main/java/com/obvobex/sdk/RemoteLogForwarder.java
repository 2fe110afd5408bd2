/*
 * Hands one log record's level, tag, text and throwable to the remote log service.
 */
package com.obvobex.sdk;

import android.content.Context;

class RemoteLogForwarder {

  static void logToRemote(Context context, MIBLog.Level level, String tag, String text, Throwable t) {
      MIBRemoteLogService.forwardLog(context, level, tag, text, t);
  }
}
