/*
 * Drives OMSimpleCodec, which addresses codecs by long handles, against AAC codecs registered with
 * Robolectric's shadow codec list. Each test gets a handle from createCodec (-1 when none fits),
 * feeds bytes with appendInput and reads them back with pullOutput. The shadow codecs copy input
 * to output, so any change in the bytes comes from OMSimpleCodec itself. Tests also cover bit
 * rate, magic cookie, end of stream, flush and reset, channel remapping and refused codec names.
 */
package com.jalsator.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class OMSimpleCodecTest {
    /** The four-character code 'aac '. */
    private static final int AAC = 0x61616320;

    /** Makes an AAC codec of the direction known to the device; it passes its bytes through. */
    private static void addCodec(String name, boolean encoder) {
        // The default codec behaviour copies every input byte to the output unchanged.
        addCodec(name, encoder, (in, out) -> out.put(in));
    }

    private static void addCodec(String name, boolean encoder, ShadowMediaCodec.CodecConfig.Codec codec) {
        // Registers the codec's info so the device codec list reports it, with AAC capabilities at
        // 44100 Hz and 2 channels, as encoder or decoder as asked.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                        .setMediaFormat(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)).build())
                .build());
        // Input and output buffers hold 64 bytes each. Which add method is called decides whether
        // codec runs as the named encoder or the named decoder.
        final ShadowMediaCodec.CodecConfig config = new ShadowMediaCodec.CodecConfig(64, 64, codec);
        if (encoder) {
            ShadowMediaCodec.addEncoder(name, config);
        } else {
            ShadowMediaCodec.addDecoder(name, config);
        }
    }

    /**
     * Makes an AAC decoder that keeps the sample rate and channel count it is configured with, and
     * passes its bytes through as a stream of decodedChannels channels.
     */
    private static void addDecoder(final int decodedChannels, final int[] configured) {
        addCodec("test.aac.decoder", false, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // Records the sample rate and channel count OMSimpleCodec asked for before
                // changing anything. It then rewrites the count so the decoded format claims
                // decodedChannels channels.
                configured[0] = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                configured[1] = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, decodedChannels);
            }
        });
    }

    @Test
    public void codecsMoveBytesKeepTheirSettingsAndAreForgotten() {
        addCodec("test.aac.decoder", false);
        addCodec("test.aac.encoder", true);

        // A code other than AAC finds no registered codec, so createCodec answers -1 instead of a
        // handle.
        assertEquals(-1, OMSimpleCodec.createCodec(0x2e6f6767, 2, 44100, 2, false));
        final long encoder = OMSimpleCodec.createCodec(AAC, 2, 44100, 2, true);
        // With no bit rate set, the encoder reports channels × sample rate × 3, here 2 × 44100 × 3
        // = 264600.
        assertEquals(2 * 44100 * 3, OMSimpleCodec.getBitRate(encoder));
        OMSimpleCodec.setBitRate(encoder, 128000);
        assertEquals(128000, OMSimpleCodec.getBitRate(encoder));

        final long decoder = OMSimpleCodec.createCodec(AAC, 2, 44100, 2, false);
        // The length argument 2 limits the cookie to the first two bytes, so the third byte of the
        // array is not kept.
        OMSimpleCodec.setMagicCookie(decoder, new byte[] { 0x12, 0x10, 0x56 }, 2, false);
        assertArrayEquals(new byte[] { 0x12, 0x10 }, OMSimpleCodec.getMagicCookie(decoder));

        final byte[] input = { 1, 2, 3, 4, 5, 6 };
        assertEquals(input.length, OMSimpleCodec.appendInput(decoder, input, 0, input.length, 0, 10000, 3));
        // closeInput marks the end of input, so the loop below can stop once isFinished reports
        // that the end has come through.
        OMSimpleCodec.closeInput(decoder);
        final byte[] output = new byte[32];
        int pulled = 0;
        // Output may arrive over several pulls. Each call writes after the bytes already pulled
        // and into the space still free, and ten tries bound the loop if the end never comes.
        for (int tries = 0; tries < 10 && !OMSimpleCodec.isFinished(decoder); tries++) {
            pulled += OMSimpleCodec.pullOutput(decoder, output, pulled, output.length - pulled, 10000, 3);
        }
        assertTrue(OMSimpleCodec.isFinished(decoder));
        assertArrayEquals(input, Arrays.copyOf(output, pulled));

        // After destroyCodec the handle is forgotten: the same value reads as not finished and
        // with no cookie, instead of showing the freed codec's state.
        OMSimpleCodec.destroyCodec(decoder);
        assertFalse(OMSimpleCodec.isFinished(decoder));
        assertNull(OMSimpleCodec.getMagicCookie(decoder));
    }

    @Test
    public void decoderIsConfiguredAsAskedAndFewerOutputChannelsAreRemappedInOrder() {
        // the device's codecs are read once, when the first test creates a codec
        addCodec("test.aac.encoder", true);
        final int[] configured = new int[2];
        // the decoded stream is mono
        addDecoder(1, configured);

        // Asks for 2 channels at 48000 Hz while the decoder yields mono. The configured array
        // shows the request reached the codec unchanged.
        final long decoder = OMSimpleCodec.createCodec(AAC, 2, 48000, 2, false);
        OMSimpleCodec.appendInput(decoder, new byte[] { 1, 2, 3, 4 }, 0, 4, 0, 10000, 3);
        OMSimpleCodec.appendInput(decoder, new byte[] { 5, 6, 7, 8 }, 0, 4, 0, 10000, 3);
        assertArrayEquals(new int[] { 48000, 2 }, configured);

        final byte[] output = new byte[20];
        // The 8 mono bytes become 16: each two-byte frame is written once per requested channel,
        // in order, so 1,2 becomes 1,2,1,2. The zero bytes before offset 2 and after the 16
        // written show nothing else is touched.
        assertEquals(16, OMSimpleCodec.pullOutput(decoder, output, 2, 18, 10000, 0));
        assertArrayEquals(new byte[] { 0, 0, 1, 2, 1, 2, 3, 4, 3, 4, 5, 6, 5, 6, 7, 8, 7, 8, 0, 0 }, output);
    }

    @Test
    public void moreOutputChannelsThanConfiguredAreStillPassedOn() {
        addCodec("test.aac.encoder", true);
        // the decoded stream is stereo
        addDecoder(2, new int[2]);

        // Configured for 1 channel, the decoder yields 2; the 4 bytes come out unchanged, neither
        // dropped nor merged.
        final long decoder = OMSimpleCodec.createCodec(AAC, 1, 48000, 2, false);
        OMSimpleCodec.appendInput(decoder, new byte[] { 1, 2, 3, 4 }, 0, 4, 0, 10000, 3);
        final byte[] output = new byte[4];
        assertEquals(4, OMSimpleCodec.pullOutput(decoder, output, 0, 4, 10000, 0));
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, output);
    }

    @Test
    public void flushAndResetDropAPartlyReadBuffer() {
        addCodec("test.aac.decoder", false);
        addCodec("test.aac.encoder", true);
        final long decoder = OMSimpleCodec.createCodec(AAC, 2, 44100, 2, false);
        final byte[] output = new byte[4];

        // The same steps run once with flush and once with reset on the one decoder, so the second
        // round also shows the decoder still works after a flush.
        for (Runnable drop : new Runnable[] { () -> OMSimpleCodec.flush(decoder), () -> OMSimpleCodec.reset(decoder) }) {
            OMSimpleCodec.appendInput(decoder, new byte[] { 1, 2, 3, 4, 5, 6 }, 0, 6, 0, 10000, 3);
            assertEquals(2, OMSimpleCodec.pullOutput(decoder, output, 0, 2, 10000, 0));
            drop.run();
            // Of the 6 bytes, 2 were read. The other 4 are dropped by flush or reset, so this pull
            // finds nothing and the next input comes out alone.
            assertEquals(0, OMSimpleCodec.pullOutput(decoder, output, 0, 4, 10000, 0));
            OMSimpleCodec.appendInput(decoder, new byte[] { 7, 8, 9, 10 }, 0, 4, 0, 10000, 3);
            assertEquals(4, OMSimpleCodec.pullOutput(decoder, output, 0, 4, 10000, 0));
            assertArrayEquals(new byte[] { 7, 8, 9, 10 }, output);
        }
    }

    @Test
    public void noCodecIsMadeWhenEveryMatchingOneIsBlacklisted() {
        // Both matching codecs carry names that OMSimpleCodec refuses, so with nothing else
        // registered createCodec answers -1.
        addCodec("OMX.SEC.aac.dec", false);
        addCodec("OMX.SEC.aac.enc", true);
        assertEquals(-1, OMSimpleCodec.createCodec(AAC, 2, 44100, 2, false));
    }
}
