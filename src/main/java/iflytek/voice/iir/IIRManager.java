/*
 * Feeds recorded audio to a native gender-and-age recognition engine on a dedicated worker thread
 * and hands the parsed verdict to a callback. The singleton's constructor loads the native
 * library, copies the config and resource assets into the app's files directory, initialises the
 * engine, then starts the worker, which creates mHandler on its own Looper. Callers go through
 * start(), any number of pushData() calls, then stop(). Each of these only posts a message, so all
 * audio writes and result reads happen in posting order on the worker thread. Calls made before
 * mHandler exists are dropped.
 */
package iflytek.voice.iir;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class IIRManager {
    private static IIRManager instance;
    /**
     * Receives one result per stop(); it is called on the worker thread, not on the caller's
     * thread.
     */
    private IIRISendData send;
    private static  int nSamples = 800;
    private static  int nSampleBytes = 2;//每个sample 2Byte。
    private static final int DATA_START = 0x0;
    private static final int DATA_END = 0x01;
    private static final int DATA_CONTINUE = 0x02;
    /**
     * Assigned on the worker thread once it runs and null until then, so the public methods check
     * it and do nothing before that.
     */
    private Handler mHandler;
    /**
     * Used only as a JSON parser through getResult; it stays null exactly when System.loadLibrary
     * threw, which switches the worker to the no-engine path.
     */
    private IIRResult mIIResult = null;
    private Thread mPushAudioThread = new Thread(new Runnable() {
        // True until the first chunk of an utterance has been written; each start message resets
        // it.
        boolean first = true;
        // Set by the start message and cleared once stop has produced a result, so a repeated stop
        // does nothing.
        private boolean isSendData;
        private int ret;

        @Override
        public void run() {
            // Prepares a Looper for this thread so that the Handler below binds to it rather than
            // to the constructing thread.
            Looper.prepare();
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case DATA_START:
                            // Audio pushed before start() or after stop() is discarded here, and so is
                            // all audio when the library did not load (mIIResult null).
                            if (isSendData && null != mIIResult) {
                                byte[] buff = (byte[]) msg.obj;
                                if (first) {
                                    // The first chunk of an utterance is flagged DATA_START, every
                                    // later one DATA_CONTINUE, and the end DATA_END.
                                    IIRapi.writeAudio(buff, 0, buff.length, DATA_START);
                                    first = false;
                                } else {
                                    IIRapi.writeAudio(buff, 0, buff.length, DATA_CONTINUE);
                                }
                            }

                            break;
                        case DATA_END:
                            if (isSendData && null == mIIResult) {
                                // Without the library the result is null: gender and age -1.
                                send.SetResult(null);
                                isSendData = false;
                            }
                            if (isSendData) {
                                // A zero-length write carrying the DATA_END flag tells the engine
                                // the utterance is complete, before its result is read.
                                IIRapi.writeAudio(new byte[2], 0, 0, DATA_END);
                                // JSON text that IIRResult.getResult turns into gender and age.
                                String ret = IIRapi.getResult();
                                Log.d("TAG", "getResult:" + ret);
                                // mIIResult is null only when loading the library failed, which
                                // is answered above.
                                if (null != mIIResult)
                                    send.SetResult(mIIResult.getResult(ret));
                                isSendData = false;
                            }
                            break;
                        // Posted by start(): it opens a new utterance, so the next pushed chunk is
                        // written with DATA_START.
                        case DATA_CONTINUE:
                            first = true;
                        isSendData =true;
                            break;
                    }
                }
            };
            // Dispatches the posted messages one at a time, in posting order, on this thread.
            Looper.loop();
        }
    });

    /**
     * Returns the single shared manager; only the first call, which builds it, uses its context
     * and callback.
     */
    public static IIRManager getInstance(Context context, IIRISendData iiriSendData) {
        if (null == instance) {
            instance = new IIRManager(context, iiriSendData);
        }
        return instance;
    }

    private IIRManager(Context context, IIRISendData iiriSendData) {
        try {
            // When the native library is absent this throws UnsatisfiedLinkError, and the outer
            // catch takes it: mIIResult stays null and asset copying and init are skipped, but the
            // worker still starts.
            System.loadLibrary("iir10");
            mIIResult = new IIRResult();
            //在files目录下创建conf和resource目录的存放路径
            String createResPath = context.getFilesDir() + File.separator;
            Log.d("TAG", "START111111111:");
            try {
                //从assets目录下读取conf/vspp.cfu的内容写入到创建的conf目录下
                InputStream inputStream = context.getAssets().open("conf" + "/" + "vspp.cfu");
                int length = inputStream.available();
                byte[] createBuff = new byte[length];
                inputStream.read(createBuff);
                inputStream.close();

                boolean flag = false;
                File res = new File(createResPath + "conf" + File.separator);
                if (res.exists()) {
                    flag = true;
                } else {
                    flag = res.mkdirs();
                }
                Log.d("TAG", "createRes conf:" + flag + "," + createResPath);
                if (flag) {
                    String resPath = createResPath + "conf" + File.separator + "vspp.cfu";
                    File file = new File(resPath);
                    // Rewrites the copy only when it is missing or its size differs from the
                    // asset, so unchanged files are not rewritten each time the manager is built.
                    if (!file.exists() || (file.length() != length)) {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        fileOutputStream.write(createBuff);
                        fileOutputStream.close();
                    }
                }

                // Copies every file directly under the assets resource folder the same way, into
                // files/resource under the path later handed to init.
                String[] list = context.getAssets().list("resource");
                if (null != list) {
                    File resource = new File(createResPath + "resource" + File.separator);
                    flag = false;
                    if (resource.exists()) {
                        flag = true;
                    } else {
                        flag = resource.mkdirs();
                    }
                    Log.d("TAG", "createRes resource:" + flag);
                    if (flag) {
                        for (int i = 0; i < list.length; i++) {
                            Log.d("TAG", "reslist:" + list[i]);
                            InputStream resourceIn = context.getAssets().open("resource" + "/" + list[i]);
                            int lengthRes = resourceIn.available();
                            byte[] resBuff = new byte[lengthRes];
                            resourceIn.read(resBuff);
                            resourceIn.close();
                            String resPath = createResPath + "resource" + File.separator + list[i];
                            File file = new File(resPath);

                            if (!file.exists() || (file.length() != lengthRes)) {
                                FileOutputStream fileResOutputStream = new FileOutputStream(file);
                                fileResOutputStream.write(resBuff);
                                fileResOutputStream.close();
                            }

                        }
                    }
                }


            } catch (Exception e) {
                // A failed copy is only logged; init below still runs against whatever files are
                // present.
                Log.d("TAG", "Exception:" + e.toString());
                e.printStackTrace();
            }
            // A nonzero return is only logged; mIIResult is already set, so audio is still
            // forwarded to the engine.
            int ret = IIRapi.init(createResPath, "TVRes.bin");
            Log.e("IIR", "init ret :" + ret);
            if (0 != ret) {
                Log.e("IIR", "init err");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Stored after the try blocks so that the callback is kept even when loading or init
        // fails.
        this.send = iiriSendData;
        mPushAudioThread.start();
    }

    /**
     * 将音频数据传递给引擎。在引擎启动后调用
     */
    public void pushData(byte[] buff) {
        if (null != mHandler) {
            Message msg = mHandler.obtainMessage(DATA_START);
            // Cloned so that the caller may reuse or overwrite its buffer while the message waits
            // in the queue.
            msg.obj = buff.clone();
            mHandler.sendMessage(msg);
            Log.d("IIR", "push Data " + buff.length);
        }
    }

    /**
     * 每次开始组装数据时调用
     */
    public void start() {
        if (null != mHandler) {
            mHandler.sendEmptyMessage(DATA_CONTINUE);
            Log.d("IIR", "start");
        }
    }

    /**
     * 数据传输结束之后调用
     */
    public void stop() {
        if (null != mHandler) {
            // The result comes back asynchronously through the callback once the worker has
            // finished the utterance.
            mHandler.sendEmptyMessage(DATA_END);
            Log.d("IIR", "stop");
        }
    }
}
