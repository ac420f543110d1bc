/*
 * Holds one anti-theft response message and a task that sends it over HTTP. sendTask builds the
 * antitheft-response URL from the transport's request builder, adds a KEY parameter taken from the
 * update information's description and a MESSAGE parameter with the text, passes them through
 * encodeParams, opens the connection and reads the response. Whatever the outcome, it then tells
 * the listener the send is over, or, when there is no listener, clears the handler's queue.
 */
package com.telteno.ms.antitheft;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.FsmsUpdateInformation;

import java.net.URL;
import java.util.Hashtable;

import app.core.MessageType;
import app.core.UpdateTransport;
import app.core.UpdateRequestBuilder;

final class RequestResponser
{
    private final String                   subject;
    private final String                   message;

    private final IResponseSentListener    listener;

    final Handler                          handler;
    final Runnable                         sendTask    = new Runnable()
                                                       {
                                                           @Override
                                                           public void run()
                                                           {
                                                               try
                                                               {
                                                                   // This context is the RequestResponser field,
                                                                   // because the local context declared a few lines
                                                                   // below is not yet in scope; the KEY lookup uses
                                                                   // that later local taken from the builder.
                                                                   final UpdateTransport transport = new UpdateTransport(context);
                                                                   final String dateRequestUrlTemplate = transport.requestBuilder.buildUrl(MessageType.mmtAntitheftResponseMessage);
                                                                   final Hashtable<String, String> params = new Hashtable<String, String>();
                                                                   final UpdateRequestBuilder builder = transport.requestBuilder;
                                                                   final Context context = builder.context;
                                                                   params.put("KEY", FsmsUpdateInformation.getInstance(context).getDescription());
                                                                   params.put("MESSAGE",message);
                                                                   final Hashtable<String, String> s = UpdateRequestBuilder.encodeParams(params);
                                                                   final String urlString = UpdateTransport.appendParams(dateRequestUrlTemplate, s);
                                                                   final URL url = new URL(urlString);
                                                                   // Any exception from building the URL or from the
                                                                   // connection is swallowed by the catch below, so the
                                                                   // finally block runs in every case.
                                                                   transport.readResponse(transport.httpClient.openConnection(url));
                                                               }
                                                               catch (final Exception ignore)
                                                               {
                                                                   // failures are ignored, the listener is notified below
                                                               }
                                                               finally
                                                               {
                                                                   // The listener is told on every run, success or
                                                                   // failure, and receives this object so it can tell
                                                                   // which response ended.
                                                                   if (listener != null)
                                                                   {
                                                                       listener.onResponseSent(RequestResponser.this);
                                                                   }
                                                                   else
                                                                   {
                                                                       handler.removeCallbacksAndMessages(null);
                                                                   }
                                                               }
                                                           }
                                                       };

    private final Context                  context;

    /**
     * Called once per run of sendTask, on the thread that runs it.
     */
    interface IResponseSentListener
    {
        void onResponseSent(RequestResponser request);
    }

    /**
     * The listener may be null; sendTask then clears the handler's queue instead of reporting.
     */
    RequestResponser(String subject, String message, IResponseSentListener listener)
    {
        this.subject = subject;
        this.message = message;
        this.listener = listener;
        // Binds the handler to the looper of the thread that builds this object.
        this.handler = new Handler(Looper.myLooper());
        context = MobileSecurityApplication.getAppContext();
    }

}
