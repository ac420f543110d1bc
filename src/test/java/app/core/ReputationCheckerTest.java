/*
 * Checks how ReputationChecker turns an answer from IWebReputation into a Message posted on its
 * handler. A Handler subclass catches every posted message in a queue, so lookUp can enqueue one
 * request, start the checker with a fake service, wait up to five seconds for the first message,
 * and stop the checker. The message's what separates a delivered answer (100) from a failed call
 * (101). Its obj is the request itself, filled in with the result, error code and reply text.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.RemoteException;

import com.telteno.ms.reputation.IRequestCallback;
import com.telteno.ms.reputation.IWebReputation;
import com.telteno.ms.reputation.RequestResponse;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReputationCheckerTest {

    /** Keeps what the checker posts, in place of a looper. */
    private final BlockingQueue<Message> posted = new LinkedBlockingQueue<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // Handler's sendMessage and post calls reach sendMessageAtTime, so overriding it
            // catches them all; a copy made with Message.obtain is queued and nothing reaches the
            // main looper.
            return posted.add(Message.obtain(msg));
        }
    };

    /** The service answers at once with status 3 and the given reason. */
    private static IWebReputation answering(final int reason) {
        return new IWebReputation() {
            @Override
            public void lookupReputation(IRequestCallback callback, String url) throws RemoteException {
                Parcel parcel = Parcel.obtain();
                parcel.writeInt(3);
                parcel.writeInt(reason);
                parcel.writeString(url);
                parcel.writeString("category");
                // The fields are written as status, reason, url and category, and createFromParcel
                // must read them in that order; rewinding to position 0 lets it start at the first
                // int.
                parcel.setDataPosition(0);
                callback.deliverResponse(RequestResponse.CREATOR.createFromParcel(parcel));
                // Recycled only after deliverResponse has returned, because the response was built
                // from this parcel within that call.
                parcel.recycle();
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        };
    }

    private ReputationChecker.ReputationRequest lookUp(IWebReputation service, int expectedWhat) throws Exception {
        ReputationChecker checker = new ReputationChecker(handler);
        ReputationChecker.ReputationRequest request =
                new ReputationChecker.ReputationRequest(null, "http://example.com/", null);
        checker.enqueue(request);
        checker.start(service);
        // poll returns null if nothing is posted within five seconds, and message.what below then
        // throws NullPointerException instead of failing an assertion.
        Message message = posted.poll(5, TimeUnit.SECONDS);
        // Stopped before the asserts, so the checker is stopped even when an assertion fails.
        checker.stop();
        assertEquals(expectedWhat, message.what);
        assertSame(request, message.obj);
        return request;
    }

    @Test
    public void answerWithoutReasonIsPostedAs100WithItsStatus() throws Exception {
        // Reason 0 comes through as error code 0, status 3 becomes the result, and the category
        // text becomes replyMessage.
        ReputationChecker.ReputationRequest request = lookUp(answering(0), 100);
        assertEquals(3, request.getResult());
        assertEquals(0, request.getErrorCode());
        assertEquals("category", request.replyMessage);
    }

    @Test
    public void failedServiceCallIsPostedAs101WithResult1AndError_1() throws Exception {
        // A service that throws RemoteException yields what 101, result 1 and error code -1; none
        // of these values come from the service.
        ReputationChecker.ReputationRequest request = lookUp(new IWebReputation() {
            @Override
            public void lookupReputation(IRequestCallback callback, String url) throws RemoteException {
                throw new RemoteException();
            }

            @Override
            public IBinder asBinder() {
                return null;
            }
        }, 101);
        assertEquals(1, request.getResult());
        assertEquals(-1, request.getErrorCode());
    }
}
