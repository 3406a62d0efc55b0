package iflytek.voice.iir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.iflytek.xiri.tool.CodecsTest;
import com.iflytek.xiri.tool.ICOCodec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class IIRTest {

    @Before
    public void forgetManager() throws Exception {
        // IIRManager is a process-wide singleton: each test builds its own
        Field instance = IIRManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static IIRResult say(IIRManager manager, BlockingQueue<IIRResult> results, double hz) throws Exception {
        manager.start();
        byte[] pcm = CodecsTest.tone(hz, 9000, 16000);
        ICOCodec.initCodec(ICOCodec.ICO_ENCODER);
        for (int i = 0; i + 640 <= pcm.length; i += 640) {
            byte[] coded = new byte[40];
            ICOCodec.encode(Arrays.copyOfRange(pcm, i, i + 640), coded);
            manager.pushData(coded);
        }
        manager.stop();
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void managerTellsALowVoiceFromAHighOne() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        BlockingQueue<IIRResult> results = new ArrayBlockingQueue<>(4);
        IIRManager manager = IIRManager.getInstance(context, results::add);
        assertTrue(new File(context.getFilesDir(), "conf/vspp.cfu").isFile());
        assertTrue(new File(context.getFilesDir(), "resource/TVRes.bin").isFile());
        Thread.sleep(300); // the manager's audio thread makes its handler when it runs
        IIRResult low = say(manager, results, 110);
        IIRResult high = say(manager, results, 250);
        assertEquals(IIRResult.IIR_GENDER_MALE, low.gender);
        assertEquals(IIRResult.IIR_GENDER_FEMALE, high.gender);
        assertNotEquals(IIRResult.IIR_AGE_UNKNOWN, high.age);
    }

    @Test
    public void engineNeedsItsResourcesAndVoicedAudio() throws Exception {
        System.loadLibrary("iir10");
        File empty = new File(RuntimeEnvironment.getApplication().getCacheDir(), "none");
        assertNotEquals(0, IIRapi.init(empty.getPath() + File.separator, "TVRes.bin"));
        IIRManager.getInstance(RuntimeEnvironment.getApplication(), result -> { });
        assertEquals(0, IIRapi.init(RuntimeEnvironment.getApplication().getFilesDir() + File.separator, "TVRes.bin"));
        ICOCodec.initCodec(ICOCodec.ICO_ENCODER);
        byte[] silence = new byte[40];
        ICOCodec.encode(new byte[640], silence);
        IIRapi.writeAudio(silence, 0, 40, 0);
        IIRapi.writeAudio(new byte[2], 0, 0, 1);
        assertEquals("{\"rlt\":[]}", IIRapi.getResult());
        assertEquals(-1, new IIRResult().getResult(IIRapi.getResult()).gender);
        IIRapi.unInit();
    }

    @Test
    public void resultRules() {
        IIRResult parser = new IIRResult();
        String scores = "{\"rlt\":[{\"segment\":[{\"genderType\":1,\"male_score\":0.8,\"female_score\":0.2},"
                + "{\"age\":0,\"children_score\":0.1,\"young_middle_score\":0.2,\"old_score\":0.7}]}]}";
        IIRResult r = parser.getResult(scores);
        assertEquals(IIRResult.IIR_GENDER_MALE, r.gender);
        assertEquals(IIRResult.IIR_AGE_ELDER, r.age);

        IIRResult ties = parser.getResult("{\"rlt\":[{\"segment\":[{\"genderType\":0,\"male_score\":0.5,\"female_score\":0.5},"
                + "{\"age\":0,\"children_score\":0.4,\"young_middle_score\":0.4,\"old_score\":0.2}]}]}");
        assertEquals(IIRResult.IIR_GENDER_FEMALE, ties.gender);
        assertEquals(IIRResult.IIR_AGE_YOUNG, ties.age);

        IIRResult types = parser.getResult("{\"rlt\":[{\"segment\":[{\"genderType\":0},{\"age\":0}]}]}");
        assertEquals(0, types.gender);
        assertEquals(0, types.age);

        assertEquals(-1, parser.getResult("{\"x\":1}").gender);
        assertEquals(-1, parser.getResult(null).age);
        assertEquals(-1, parser.getResult("").gender);
    }
}
