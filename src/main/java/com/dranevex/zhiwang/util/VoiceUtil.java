/*
 * Records a short voice sample and uploads it for voice-lock enrollment or verification, driven by
 * a State machine. startRecord moves to a recording state and runs VoiceRecordAsyncTask, which
 * captures 8 kHz mono 16-bit PCM off the UI thread until stopRecording or the time limit.
 * onPostExecute either reports a local failure or uploads the base64 audio to the endpoint the
 * state selects. Either way onRecordResult sets the success or fail state, shows a toast and
 * notifies the listener.
 */
package com.dranevex.zhiwang.util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.util.Base64;

import com.android.volley.VolleyError;
import com.dranevex.zhiwang.R;
import com.dranevex.zhiwang.activity.BaseActivity;
import com.dranevex.zhiwang.dialog.ProgressDialog;
import com.dranevex.zhiwang.http.BaseQxfResponseListener;
import com.dranevex.zhiwang.http.VoiceRecordHttper;
import com.dranevex.zhiwang.ui.RippleView;

import java.util.ArrayList;

import org.json.JSONObject;

public class VoiceUtil {
    private IVoiceRecordListener recordListener;
    private State state;
    private AudioRecord audioRecord;
    private BaseQxfResponseListener responseListener;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private int sampleRate = 8000;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    /**
     * Set by the background task and cleared from the UI thread by stopRecording; volatile so the
     * recording loop sees the change.
     */
    private volatile boolean recording = false;
    private String base64Audio;
    private RippleView rippleView;
    private ProgressDialog progressDialog;
    private BaseActivity activity;
    /**
     * Digits sent as the script with the first enrollment upload; in verify mode they are loaded
     * from preferences under a per-user key.
     */
    private int[] randomSequence;

    public static int sequenceLength = 8;
    /**
     * Limits are compared in milliseconds (seconds × 1000). Audio over 5 s is discarded as too
     * long, and under 0.5 s as too short.
     */
    public static float maxRecordSeconds = 5f;
    // 录音时长错误码
    public static int recordTimeErrorCode = 10101;
    public static float minRecordSeconds = 0.5f;
    // 录音状态异常错误码
    public static int recordErrorCode = 10102;

    public VoiceUtil(State state, BaseActivity baseActivity) {
        this.state = state;
        this.activity = baseActivity;
        if (state == State.initVerify) {
            randomSequence = SharedPrefsUtil.getObject(Util.md5WithUserId("voice_random_sequence"), int[].class);
        }
        // A network error becomes code -1. A reply becomes its return_code (default -1) and
        // return_message, so every upload ends in onRecordResult.
        responseListener = new BaseQxfResponseListener(baseActivity, null) {
            @Override
            public void onVolleyError(VolleyError volleyError) {
                super.onVolleyError(volleyError);
                onRecordResult(-1, null);
            }

            @Override
            public void onSuccessResponse(JSONObject jsonObject) {
                super.onSuccessResponse(jsonObject);
                onRecordResult(jsonObject.optInt("return_code", -1), jsonObject.optString("return_message", ""));
            }
        };
    }

    public int[] getRandomSequence() {
        // A new sequence is generated only when none exists or its length differs from
        // sequenceLength; otherwise the same array comes back each time.
        if (randomSequence == null || randomSequence.length != sequenceLength) {
            randomSequence = Util.randomDigits(sequenceLength);
        }
        return randomSequence;
    }

    public void setRecordListener(IVoiceRecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public State getState() {
        return state;
    }


    /**
     * 开始录音
     *
     * @return 是否能够开始录音
     */
    public boolean startRecord() {
        // A fail state allows a retry of the same step. Any state not listed, such as one already
        // recording or a final success, returns false and starts nothing.
        if (state == State.initRecord || state == State.firstFail) {
            state = State.firstRecord;
        } else if (state == State.firstSuccess || state == State.secondFail) {
            state = State.SecondRecord;
        } else if (state == State.initVerify || state == State.verifyFail) {
            state = State.verify;
        } else {
            return false;
        }
        new VoiceRecordAsyncTask().execute();
        return true;
    }

    private void uploadFirstRecord() {

        int[] sequence = getRandomSequence();
        StringBuilder sb = new StringBuilder();
        // Digits are joined without separators, e.g. {3, 0, 7} becomes "307".
        for (int i : sequence) {
            sb.append(i);
        }
        VoiceRecordHttper.uploadVoiceWithScript(base64Audio, sb.toString(), responseListener);
    }

    private void uploadSecondRecord() {
        VoiceRecordHttper.uploadVoice(base64Audio, responseListener);
    }

    private void uploadVerifyRecord() {
        VoiceRecordHttper.sendVoice(base64Audio, responseListener);
    }

    private void onRecordResult(int returnCode, String returnMsg) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (rippleView != null) {
            rippleView.stop();
        }
        // On code 0 the state advances to its success value and a local success string replaces
        // the server message. Any other code moves to the matching fail state, which startRecord
        // accepts for a retry.
        if (returnCode == 0) {
            if (state == State.firstRecord) {
                returnMsg = activity.getString(R.string.voice_lock_first_record_success);
                state = State.firstSuccess;
            } else if (state == State.SecondRecord) {
                returnMsg = activity.getString(R.string.voice_lock_second_record_success);
                state = State.secondSuccess;
            } else if (state == State.verify) {
                returnMsg = activity.getString(R.string.voice_lock_verify_record_success);
                state = State.verifySuccess;
            }
            ToastUtil.showCenterToast(activity, returnMsg, R.drawable.icon_white_success);
        } else {
            if (state == State.firstRecord) {
                state = State.firstFail;
            } else if (state == State.SecondRecord) {
                state = State.secondFail;
            } else if (state == State.verify) {
                state = State.verifyFail;
            }
            // Code -1 (network error or missing return_code) and code 3 show no toast. Local codes
            // such as recordTimeErrorCode show the message passed from onPostExecute.
            if (returnCode == -1 || returnCode == 3) {
                // 这些错误码不在这里提示
            } else {
                ToastUtil.showCenterToast(activity, returnMsg, R.drawable.ic_white_error);
            }
        }
        // Called after every result, once the dialog and ripple are stopped and the new state is
        // set.
        if (recordListener != null) {
            recordListener.onRecordFinished();
        }
    }

    public String getTipText() {
        switch (state) {
            case firstRecord:
            case firstFail:
                return activity.getString(R.string.voice_lock_first_record_tip);
            case firstSuccess:
            case SecondRecord:
            case secondFail:
                return activity.getString(R.string.voice_lock_second_record_tip);
            default:
                return "";
        }
    }

    private enum RecordState {
        correct,    // 正常转成base64
        tooShort,   // 录音时间过短
        tooLong,    // 录音时间过长
        initError,  // 手机不支持录音
        recordError // 录音启动状态异常
    }

    public void stopRecording() {
        recording = false;
    }

    private void stopAudioRecord() {
        // The field is cleared after release, so repeated calls do nothing.
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    class VoiceRecordAsyncTask extends AsyncTask<Void, Double, RecordState> {

        private long startTime;

        @Override
        protected RecordState doInBackground(Void... voids) {
            startTime = System.currentTimeMillis();
            recording = true;
            int audioBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
            // 实例化一个AudioRecord
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                    sampleRate, channelConfig, audioFormat, audioBufSize);
            // 判断是否实例化成功
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                // 未实例化成功
                audioRecord.release();
                audioRecord = null;
                return RecordState.initError;
            }
            ArrayList<Byte> audioData = new ArrayList<>();
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                // 启动录音时，是否正常开启录音
                stopAudioRecord();
                return RecordState.recordError;
            }
            // Each read asks for audioBufSize/16 samples, e.g. 40 samples (80 bytes) for a
            // 640-byte minimum buffer.
            short buf[] = new short[audioBufSize / 16];
            while (true) {
                long currentTime = System.currentTimeMillis();
                // Checked before every read; past the limit the task returns tooLong and discards
                // everything captured.
                if (currentTime - startTime > maxRecordSeconds * 1000) {
                    // 录音时间过长
                    recording = false;
                    stopAudioRecord();
                    return RecordState.tooLong;
                }
                int read = audioRecord.read(buf, 0, buf.length);
                if (AudioRecord.ERROR_INVALID_OPERATION != read) {
                    // 当前没出错
                    long v = 0;
                    for (int i = 0; i < read; i++) {
                        // Each sample is stored as two bytes, low byte first. Its square, at most
                        // 2^30, fits in int before being added to the long sum.
                        audioData.add((byte) (buf[i] & 0xFF));
                        audioData.add((byte) (buf[i] >> 8));
                        v += (buf[i] * buf[i]);
                    }
                    // The level is 10·log10 of the mean square sample; samples of amplitude 100
                    // give 10·log10(10000) = 40.
                    double amp = 10 * Math.log10((double) v / read);
                    publishProgress(amp);
                }
                // The flag is checked after the read, so the chunk read after stopRecording is
                // still kept.
                if (!recording) {
                    break;
                }
            }
            if (System.currentTimeMillis() - startTime < minRecordSeconds * 1000) {
                // 录音时间过短
                stopAudioRecord();
                return RecordState.tooShort;
            }

            stopAudioRecord();

            byte[] audio = new byte[audioData.size()];
            for (int i = 0; i < audio.length; i++) {
                audio[i] = audioData.get(i);
            }

            // NO_WRAP gives a single line; 2 s at 8000 samples/s is 32000 bytes, which encodes as
            // 42668 characters.
            base64Audio = Base64.encodeToString(audio, Base64.NO_WRAP);
            return RecordState.correct;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (recordListener != null) {
                recordListener.onRecordStart();
            }
        }

        @Override
        protected void onProgressUpdate(Double... values) {
            super.onProgressUpdate(values);
            if (rippleView != null) {
                double level = values[0] ;
                rippleView.setLevel(level);
            }
        }

        @Override
        protected void onPostExecute(RecordState recordState) {
            super.onPostExecute(recordState);
            if (rippleView != null) {
                rippleView.stop();
            }
            // Local failures go through onRecordResult with recordTimeErrorCode or
            // recordErrorCode, so they set the fail state and show their message without any
            // upload.
            if (recordState == RecordState.tooLong) {
                // 录音时间过长
                onRecordResult(recordTimeErrorCode, activity.getString(R.string.voice_lock_record_time_too_long));
                return ;
            }
            if (recordState == RecordState.tooShort) {
                // 录音时间过短
                onRecordResult(recordTimeErrorCode, activity.getString(R.string.voice_lock_record_time_too_short));
                return ;
            }
            if (recordState == RecordState.initError) {
                // 录音状态异常
                onRecordResult(recordErrorCode, activity.getString(R.string.record_audio_state_unusual));
                return ;
            }
            if (recordState == RecordState.recordError) {
                // 录音启动状态异常
                onRecordResult(recordErrorCode, activity.getString(R.string.record_audio_state_unusual));
                return ;
            }
            // Reached only for a correct recording: onRecordEnd fires before the upload, and
            // onRecordFinished comes later from the response.
            if (recordListener != null) {
                recordListener.onRecordEnd();
            }
            // The first enrollment sends the digit script with the audio, the second sends audio
            // only, and verification uses sendVoice.
            if (state == State.firstRecord) {
                showProgressDialog();
                uploadFirstRecord();
            } else if (state == State.SecondRecord) {
                showProgressDialog();
                uploadSecondRecord();
            } else if (state == State.verify) {
                showProgressDialog();
                uploadVerifyRecord();
            }
        }
    }

    public void setRippleView(RippleView rippleView) {
        this.rippleView = rippleView;
    }

    /**
     * onRecordStart precedes capture; onRecordEnd follows only a usable recording, before upload;
     * onRecordFinished follows every result.
     */
    public interface IVoiceRecordListener {
        void onRecordStart();
        void onRecordEnd();
        void onRecordFinished();
    }

    public enum State {
        // 初始录制前的状态
        initRecord,
        // 初始录制
        firstRecord,
        // 第二次录制
        SecondRecord,
        // 初始录制并上传失败
        firstFail,
        // 第二次录制并上传失败
        secondFail,
        // 初始录制并上传成功
        firstSuccess,
        // 第二次录制并上传成功
        secondSuccess,
        // 初始验证前的状态
        initVerify,
        // 验证
        verify,
        // 验证失败
        verifyFail,
        // 验证成功
        verifySuccess,
    }

    private void showProgressDialog() {
        // Any earlier dialog is dismissed first, so only one is held and onRecordResult can close
        // it.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = DialogUtil.showProgressDialog(activity);
    }
}
