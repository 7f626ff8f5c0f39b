package com.elrador.cpp;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public final class WSWrapper extends WebSocketListener {

  private int activityTimeoutMs = 0;

  private long nativeObjectRef;

  private volatile WebSocket webSocket = null;

  public WSWrapper(final long nativeObjectRef) {
    this.nativeObjectRef = nativeObjectRef;
  }

  /**
   * Connect to the server.
   */
  public void connect(String url) {
    // Create our HTTP client and WebSocket request.
    OkHttpClient.Builder builder = new OkHttpClient.Builder();
    // Zero or negative leaves OkHttp's default read and write timeouts; this must be set before
    // connect() to have any effect.
    if (activityTimeoutMs > 0) {
      builder
        .readTimeout(activityTimeoutMs, TimeUnit.MILLISECONDS)
        .writeTimeout(activityTimeoutMs, TimeUnit.MILLISECONDS);
    }

    OkHttpClient client = builder.build();
    Request request = new Request.Builder()
        .url(url)
        .build();

    // Let the dispatcher's threads end once the WebSocket work is done.
    client.newWebSocket(request, this);
    // Shutting down the executor lets its idle threads exit once queued work ends; the WebSocket
    // itself keeps running on its own threads, so calling this right after newWebSocket does not
    // cancel the connection.
    client.dispatcher().executorService().shutdown();
  }

  public void setActivityTimeout(int timeoutMs) {
    activityTimeoutMs = timeoutMs;
  }

  public boolean send(String message) {
    // Copied to a local because onClosed can null the field concurrently; sends before onOpen or
    // after onClosed return false.
    WebSocket webSocket = this.webSocket;
    if (webSocket != null) {
      return webSocket.send(message);
    } else {
      return false;
    }
  }

  public boolean send(byte[] data) {
    WebSocket webSocket = this.webSocket;
    if (webSocket != null) {
      return webSocket.send(ByteString.of(data));
    } else {
      return false;
    }
  }

  public synchronized void close() {
    // Clearing the ref before closing stops every later callback, including onClosed, from
    // reaching native code; a callback already in native code ends first, as callbacks hold the
    // same lock. So the native object may be freed once this returns.
    this.nativeObjectRef = 0;
    WebSocket webSocket = this.webSocket;
    if (webSocket != null) {
      // 1000 is the normal-closure status code.
      webSocket.close(1000, null);
    }
  }

  @Override
  public synchronized void onOpen(WebSocket webSocket, Response response) {
    this.webSocket = webSocket;
    // The field is read once into a local so the zero check and the native call see the same value.
    long nativeObjectRef = this.nativeObjectRef;
    if (nativeObjectRef != 0) {
      onOpen(nativeObjectRef);
    } else {
      // close() ran before the handshake ended, when there was nothing to close yet.
      webSocket.close(1000, null);
    }
  }

  @Override
  public synchronized void onMessage(WebSocket webSocket, String text) {
    long nativeObjectRef = this.nativeObjectRef;
    if (nativeObjectRef != 0) {
      onMessageString(nativeObjectRef, text);
    }
  }

  @Override
  public synchronized void onMessage(WebSocket webSocket, ByteString bytes) {
    long nativeObjectRef = this.nativeObjectRef;
    if (nativeObjectRef != 0) {
      onMessageBytes(nativeObjectRef, bytes.toByteArray());
    }
  }

  @Override
  public void onClosing(WebSocket webSocket, int code, String reason) {
    // Answering the server's close completes the closing handshake, so that onClosed runs.
    webSocket.close(1000, null);
  }

  @Override
  public synchronized void onClosed(WebSocket webSocket, int code, String reason) {
    this.webSocket = null;
    long nativeObjectRef = this.nativeObjectRef;
    if (nativeObjectRef != 0) {
      onClose(nativeObjectRef, code, reason);
    }
  }

  @Override
  public synchronized void onFailure(WebSocket webSocket, Throwable t, Response response) {
    long nativeObjectRef = this.nativeObjectRef;
    if (nativeObjectRef != 0) {
      onFailure(nativeObjectRef, t.getMessage());
    }
  }

  public native void onOpen(long nativeObjectRef);
  public native void onMessageBytes(long nativeObjectRef, byte[] data);
  public native void onMessageString(long nativeObjectRef, String text);
  public native void onClose(long nativeObjectRef, int code, String reason);
  public native void onFailure(long nativeObjectRef, String message);
}
