package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OMSimpleCodecTest {
    /** The four-character code 'aac '. */
    private static final int AAC = 0x61616320;

    /** Makes an AAC codec of the direction known to the device; it passes its bytes through. */
    private static void addCodec(String name, boolean encoder) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build())
                .build());
        final ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(64, 64, (in, out) -> out.put(in));
        if (encoder) {
            ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, config);
        } else {
            ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, config);
        }
    }

    @Test
    public void codecsMoveBytesKeepTheirSettingsAndAreForgotten() {
        addCodec("test.aac.decoder", false);
        addCodec("test.aac.encoder", true);

        assertEquals(-1, OMSimpleCodec.createCodec(0x2e6f6767, 2, 44100, 2, false));
        final long encoder = OMSimpleCodec.createCodec(AAC, 2, 44100, 2, true);
        assertEquals(2 * 44100 * 3, OMSimpleCodec.getBitRate(encoder));
        OMSimpleCodec.setBitRate(encoder, 128000);
        assertEquals(128000, OMSimpleCodec.getBitRate(encoder));

        final long decoder = OMSimpleCodec.createCodec(AAC, 2, 44100, 2, false);
        OMSimpleCodec.setMagicCookie(decoder, new byte[] { 0x12, 0x10, 0x56 }, 2, false);
        assertArrayEquals(new byte[] { 0x12, 0x10 }, OMSimpleCodec.getMagicCookie(decoder));

        final byte[] input = { 1, 2, 3, 4, 5, 6 };
        assertEquals(input.length, OMSimpleCodec.appendInput(decoder, input, 0, input.length, 0, 10000, 3));
        OMSimpleCodec.closeInput(decoder);
        final byte[] output = new byte[32];
        int pulled = 0;
        for (int tries = 0; tries < 10 && !OMSimpleCodec.isFinished(decoder); tries++) {
            pulled += OMSimpleCodec.pullOutput(decoder, output, pulled, output.length - pulled, 10000, 3);
        }
        assertTrue(OMSimpleCodec.isFinished(decoder));
        assertArrayEquals(input, Arrays.copyOf(output, pulled));

        OMSimpleCodec.destroyCodec(decoder);
        assertFalse(OMSimpleCodec.isFinished(decoder));
        assertNull(OMSimpleCodec.getMagicCookie(decoder));
    }
}
