/*
 * Steps a track chaser toward a target tick on this handler's message queue, one step per message,
 * and plays each step's events while note preview is on. init must come before resetPosition or
 * proceedPosition. After finish, every message is dropped because the chaser is null.
 */
package utw.android.sequencer.view.pianoroll.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import utw.android.midsequer.MidSequerActivity;
import utw.android.sequencer.model.Track;
import utw.android.sequencer.view.pianoroll.PianoRollBasePane;

public final class ScrubHandler extends Handler {

    private final static int SCRUB_HANDLER_MSG_SET_TOTICK = 1;
    private final static int SCRUB_HANDLER_MSG_CONTINUE_TO_PLAY = 2;
    private final static int SCRUB_HANDLER_MSG_INIT_TICK = 3;
    private MidSequerActivity mActivity;
    private PianoRollBasePane mPane;
    private Track.Chaser mChaser;
    private int mToTick;

    /**
     * Does one chaser step, then posts a continue message instead of looping, so other queued
     * messages run between steps. The chain stops once currentTick() is not below mToTick.
     */
    private void proceed() {
        if (mChaser == null) return;
        Log.d("MidSequer", "proceed: currentTick:" + mChaser.currentTick() + " " + mChaser.hasEvents() + " toTick" + mToTick);
        if (mChaser.currentTick() < mToTick) {
            mChaser.proceed();
            if (mPane.getNotePreview() && mChaser.hasEvents()) {
                mActivity.play(mChaser);
            }
            obtainMessage(SCRUB_HANDLER_MSG_CONTINUE_TO_PLAY).sendToTarget();
        }
    }
    public void init(MidSequerActivity activity,
                        PianoRollBasePane pane,
                        Track.Chaser chaser) {
        mActivity = activity;
        mPane = pane;
        mChaser = chaser;
        // MIN_VALUE lets the first proceedPosition request be accepted whatever its tick.
        mToTick = Integer.MIN_VALUE;
    }
    public void finish() {
        mActivity = null;
        mPane = null;
        mChaser = null;
    }
    public void resetPosition(int initTick) { obtainMessage(SCRUB_HANDLER_MSG_INIT_TICK, initTick, 0).sendToTarget(); }
    public void proceedPosition(int toTick) {
        obtainMessage(SCRUB_HANDLER_MSG_SET_TOTICK, toTick, 0).sendToTarget();
    }
    @Override
    public void dispatchMessage(Message msg) {
        if (mChaser == null) return;
        switch(msg.what) {
            case SCRUB_HANDLER_MSG_SET_TOTICK:
                // Targets only move forward: with mToTick 960, a request for 480 is ignored, while
                // 1920 raises the target and starts stepping.
                if (mToTick < msg.arg1) {
                    mToTick = msg.arg1;
                    proceed();
                }
                break;
            case SCRUB_HANDLER_MSG_CONTINUE_TO_PLAY:
                proceed();
                break;
            case SCRUB_HANDLER_MSG_INIT_TICK:
                Log.d("MidSequer", "init: " + msg.what + " :" + msg.arg1 + " : current:" + mChaser.currentTick() + " to:" + mToTick);
                // The target becomes the new start tick, so only a later proceedPosition request
                // is accepted.
                mChaser.init(msg.arg1);
                mToTick = msg.arg1;
                break;
            // Any other message code detaches the chaser, so later messages are dropped until init
            // is called again.
            default:
                mChaser = null;
        }
    }
}
