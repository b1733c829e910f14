/*
 * Wraps Android MediaCodec as an MP3 or AAC encoder or decoder reached through numeric ids.
 * createCodec builds an instance and stores it in the static codecMap under a new id; every other
 * public method looks the id up and does nothing, or returns 0, null or false, when it is absent.
 * The codec is configured lazily on the first appendInput or pullOutput, after which callers queue
 * input bytes and drain output bytes, possibly stopping partway through a buffer between calls.
 * setMagicCookie and reset rebuild or reconfigure the codec from the stored format, and
 * destroyCodec stops, releases and forgets it.
 */
package com.jalsator.runtime;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/*
 * Simple AudioCodec class. This object provides a simple encoding / decoding
 * interface for MP3 and AACs.
 */
public class OMSimpleCodec {
    /**
     * MIME types offered by at least one installed encoder or decoder, filled once in the static
     * block and checked by the constructor.
     */
    static HashSet<String> supportedDecoders = new HashSet<String>();
    static HashSet<String> supportedEncoders = new HashSet<String>();
    static final String LOG_TAG = "jalsator";

    static final String MP3_MIME = "audio/mpeg";
    static final String AAC_MIME = "audio/mp4a-latm";
    /**
     * Component names that createCodecByType skips even when they support the requested type.
     */
    static HashSet<String> blackListedCodecs;

    /**
     * False until initializeCodec has configured and started the codec; appendInput and pullOutput
     * configure lazily through ensureInitialized.
     */
    boolean initialized;
    private MediaCodec codec;

    private String codecType;

    private boolean isEncoder;

    /**
     * Live instances keyed by the id returned from createCodec, guarded by the class lock in
     * addCodec, getCodec and removeCodec.
     */
    private static HashMap<Long, OMSimpleCodec> codecMap;
    /**
     * Ids start at 0 and only increase, so a destroyed id is not handed out again while the class
     * is loaded.
     */
    private static long nextCodecID;
    private static  int  firstEmptyIndex;

    /**
     * Format used at every configure; setBitRate and setMagicCookie edit it, so their changes
     * apply the next time the codec is configured.
     */
    private MediaFormat format;
    /**
     * Codec-specific data, set by setMagicCookie or replaced by a codec-config buffer seen in
     * pullOutput.
     */
    private byte[] magicCookie = null;

    private ByteBuffer[] inputBuffers;
    private ByteBuffer[] outputBuffers;

    /**
     * Output buffer being drained across pullOutput calls, or null when a new one must be
     * dequeued; currentBufferIndex is its index for releaseOutputBuffer.
     */
    private ByteBuffer currentBuffer;
    private int currentBufferIndex;
    /**
     * Filled by dequeueOutputBuffer with the flags, offset and size of the buffer just dequeued.
     */
    private MediaCodec.BufferInfo info;
    /**
     * Set once an end-of-stream buffer is seen; pullOutput then reads nothing until
     * initializeCodec clears it.
     */
    private boolean done = false;
    /**
     * Ratio of configured to decoded channel count, at least 1; 2 means each decoded sample is
     * written twice.
     */
    private int channelRemapping = 1;
    /**
     * Used only to step through samples when channelRemapping exceeds 1.
     */
    private int bytesPerSample = 0;
    private static final boolean DEBUG = false;
    
    static {
        // Search for all the encoders and decoders preinstalled on the device
        // First get a list of all the codecs.
        for(int j = 0; j < MediaCodecList.getCodecCount(); ++j)
        {
            MediaCodecInfo c = MediaCodecList.getCodecInfoAt(j);
            // Encoders and decoders are collected into separate sets, so a type counts as
            // encodable only if some encoder lists it.
            if (c.isEncoder()) {
                String[] types = c.getSupportedTypes();
                for (String type: types) {
                    supportedEncoders.add(type);
                }
            } else {
                String[] types = c.getSupportedTypes();
                for (String type: types) {
                    supportedDecoders.add(type);
                }
            }
        }


        // These are excluded only when choosing a component, not from the supported-type sets
        // above.
        String[] list_of_codecs = new String[] {"OMX.SEC.aac.enc", "OMX.SEC.aac.dec"};
        blackListedCodecs = new HashSet<String>(Arrays.asList(list_of_codecs));
        
        codecMap = new HashMap<Long, OMSimpleCodec>();
        nextCodecID = 0;
        firstEmptyIndex = 0;
    }
    // Writes each sample of "in" "time" times in a row into "out", starting at outStart.
    private static int remapChannel(byte[] in, byte[] out, int outStart, int bytesPerSample,  int time){
        int outOffset = outStart;
        for (int offset=0; offset < in.length; offset+= bytesPerSample) {
            for (int k=0; k < time; ++k) {
                System.arraycopy(in, offset, out, outOffset, bytesPerSample);
                outOffset += bytesPerSample;
            }
        }
        // Returns the bytes written: 4 input bytes with bytesPerSample 2 and time 2 give samples
        // A, A, B, B, so 8.
        return outOffset - outStart;
    }


    // Codec type is a four-character code: 'aac ' or '.mp3'.
    private OMSimpleCodec(int codecType, int channelCount,
                          int sampleRate, int bytesPerSample, boolean is_encode)
    {
        // Any value other than the two codes maps to "Unknown format", which neither supported set
        // contains, so the delegated constructor throws.
        this((codecType==1633772320)?AAC_MIME:
                        (codecType==778924083)?MP3_MIME:
                                "Unknown format",
                channelCount, sampleRate, bytesPerSample, is_encode);
    }
    
    private OMSimpleCodec(String codecType, int channelCount,
                           int sampleRate, int bytesPerSample, boolean is_encode)
    {
        this.codecType = codecType;
        isEncoder = is_encode;
        this.bytesPerSample = bytesPerSample;
        
        // An encoder request needs the type in both supportedEncoders and supportedDecoders; a
        // decoder request needs it only in supportedDecoders.
        if ((isEncoder && !supportedEncoders.contains(codecType)) ||
            !supportedDecoders.contains(codecType)) {
            throw new RuntimeException("No support for " + codecType);
        }
        
        try {
            // Yields null if every matching codec is blacklisted or fails to create, and then
            // there is no codec to make.
            codec = createCodecByType(codecType, is_encode);
            if (codec == null) {
                throw new Exception("no usable codec for " + codecType);
            }
        } catch (Exception e) {
            throw new RuntimeException("Couldn't instantiate codec: " + e );
        }

        // Set up the initial format.
        format = MediaFormat.createAudioFormat(codecType, sampleRate, channelCount);

        // Encoders get a default bitrate of channels times sample rate times 3, e.g. 2 channels at
        // 44100 Hz give 264600; setBitRate can override it before the codec is configured.
        if (is_encode) {
            format.setInteger("bitrate", channelCount*sampleRate*3);
        }
    }
    
    private static long addCodec(OMSimpleCodec codec)
    {
        long ret;

        // The id counter and the map change together under the class lock, so concurrent creations
        // get distinct ids.
        synchronized(OMSimpleCodec.class)
        {
            // Add the codec to the map.
            ret = nextCodecID++;
            codecMap.put(ret, codec);
        }

        return ret;
    }

    /**
     * Copies length bytes from data at offset into as many input buffers as needed, all with the
     * same timestamp, and returns the count queued; that count is below length when dequeueing
     * times out after the retries or an exception is logged.
     */
    public static int appendInput(long id, byte[] data, int offset, int length, long timestamp, long timeout, int retryCount) {
        OMSimpleCodec ac = getCodec(id);
        if (ac == null)
            return 0;
            
        ac.ensureInitialized();
        int appended = 0;
        try {
            while (length > 0) {
                int inputBufIndex = ac.codec.dequeueInputBuffer(timeout);
                // A negative index means no input buffer freed up in time; each retry doubles the
                // wait, so timeout 10 with retryCount 2 waits 10, 20 and 40 before giving up.
                if (inputBufIndex < 0) {
                    Log.e(LOG_TAG, "Timed out! Couldn't not append input of length " + length + ". dequeueInputBuffer() return " + inputBufIndex + ". Possiblly too many output buffers have been queued.");
                    if (retryCount-- > 0) {
                        timeout *= 2;
                        continue;
                    }
                    else
                        break;
                }
                
                // clear resets position and limit so the whole capacity is available to this
                // chunk.
                ac.inputBuffers[inputBufIndex].clear();
                
                int amountToAppend = Math.min(length, ac.inputBuffers[inputBufIndex].remaining());
                ac.inputBuffers[inputBufIndex].put(data, offset, amountToAppend);
                
                ac.codec.queueInputBuffer(
                        inputBufIndex,
                        0 /* offset */,
                        amountToAppend,
                        timestamp,
                        0);
                
                length -= amountToAppend;
                offset += amountToAppend;
                appended += amountToAppend;
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, enc_or_dec(id) + "Exception appending input:");
            dumpThrowable (t);
        }
        return appended;
    }

    /**
     * Signals end of stream by queueing an empty input buffer with the end-of-stream flag;
     * pullOutput later sees that flag on output and sets done.
     */
    public static void closeInput(long id) {
        OMSimpleCodec ac = getCodec(id);
        if (ac == null)
            return;

        // A timeout of -1 waits indefinitely for a free input buffer.
        int inputBufIndex = ac.codec.dequeueInputBuffer(-1);
        if (inputBufIndex >= 0)
        {
            ac.codec.queueInputBuffer(
                    inputBufIndex,
                    0 /* offset */,
                    0,
                    0,
                    MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        else
        {
            Log.e(LOG_TAG, "Couldn't close decoder " + id);
        }
    }

    /**
     * Returns the new id, or -1 when the type is unknown or unsupported or no component could be
     * created.
     */
    public static long createCodec(int codecType, int channelCount,
                                   int sampleRate, int bytesPerSample, boolean is_encode)
    {
        long retVal = -1;

        try {
            retVal = addCodec(new OMSimpleCodec(codecType, channelCount,
                    sampleRate, bytesPerSample, 
                    is_encode));
        } catch (RuntimeException eException) {
            eException.printStackTrace();
        }

        return retVal;
    }

    /**
     * Returns the first component in MediaCodecList order that has the right direction, supports
     * the type, is not blacklisted and is created without error; a creation failure is logged and
     * the search continues.
     */
    private static MediaCodec createCodecByType(String codecType, boolean isEncoder) throws Exception {
        // First get a list of all the codecs.
        for(int j = 0; j < MediaCodecList.getCodecCount(); ++j)
        {
            MediaCodecInfo c = MediaCodecList.getCodecInfoAt(j);
            
            // Is it the right "direction"?
            if (c.isEncoder() == isEncoder) {
                // Does it meet the requested codec type
                String[] types = c.getSupportedTypes();
                if (Arrays.asList(types).contains(codecType)) {
                    // Check if this is a blacklisted codec.
                    if (!blackListedCodecs.contains(c.getName())) {
                        try {
                            return MediaCodec.createByCodecName(c.getName());
                        }
                        catch (Exception e) {
                            Log.e(LOG_TAG, "codec " + c.getName() + " creation error: " + e.toString());
                        }
                    }
                }
            }
        }
        
        return null;
    }

    /**
     * Stops and releases before removing the id, so later calls with this id find nothing and
     * return early.
     */
    public static void destroyCodec(long id)
    {
        OMSimpleCodec c = getCodec(id);

        if (c != null)
        {
            c.codec.stop();
            c.codec.release();
            removeCodec(id);
        }
    }

    /**
     * Logs the throwable and its stack, then recurses into each cause in turn.
     */
    private static void dumpThrowable (Throwable t) {
        Log.e(LOG_TAG, t.toString());
        StackTraceElement[] stack = t.getStackTrace();
        for (StackTraceElement element : stack)
            Log.e(LOG_TAG, element.toString());
        
        Throwable cause = t.getCause();
        if (cause != null)
            dumpThrowable(cause);
    }

    private static String enc_or_dec(long id) {
        OMSimpleCodec ac = getCodec(id);
        // Log prefix naming direction, id and the next id to be assigned.
        return ac == null ? "[invalid codec ID]: " : "[" + (ac.isEncoder ? "encoder_" : "decoder_") + id + " / "+ nextCodecID + "]: ";
    }
    
    private void ensureInitialized() {
        if (!initialized)
            initializeCodec();
    }

    public static void flush(long id) {
        OMSimpleCodec ac = getCodec(id);
        if (ac == null)
            return;
        
        try {
            ac.codec.flush();
            // Flushing hands every buffer back to the codec, a partly read one too.
            ac.currentBuffer = null;
        } catch (Exception e) {
            Log.e(LOG_TAG, enc_or_dec(id) + "flush() exception " + e.toString());
        }
    }

    /**
     * Reads the stored format, not anything reported by the running codec.
     */
    public static int getBitRate(long id) {
        OMSimpleCodec ac = getCodec(id);
        if (ac == null)
            return 0;
        
        return ac.format.getInteger("bitrate");
    }

    /**
     * Only this lookup is locked; the returned instance's fields are used afterwards without the
     * lock.
     */
    private static OMSimpleCodec getCodec(long id)
    {
        synchronized(OMSimpleCodec.class)
        {
            // Get the codec from the map.
            return codecMap.get(id);
        }
    }

    public static byte[] getMagicCookie(long id) {
        OMSimpleCodec ac = getCodec(id);
        return (ac != null) ? ac.magicCookie : null;
    }

    /**
     * Configures with the stored format, starts the codec and caches its buffer arrays; it also
     * clears done, so a stream can be run again after reset.
     */
    private void initializeCodec() {
        codec.configure(format, null /* surface */, null /* crypto */, isEncoder ? MediaCodec.CONFIGURE_FLAG_ENCODE : 0);
        codec.start();
                
        // These arrays are indexed by the indices from dequeueInputBuffer and dequeueOutputBuffer;
        // pullOutput refreshes outputBuffers on INFO_OUTPUT_BUFFERS_CHANGED.
        inputBuffers = codec.getInputBuffers();
        outputBuffers = codec.getOutputBuffers();
        
        info = new MediaCodec.BufferInfo();
        // A buffer that was partly read before a reset or restart is no longer the codec's.
        currentBuffer = null;
        initialized = true;
        done = false;
    }

    public static boolean isFinished(long id) {
        OMSimpleCodec ac = getCodec(id);
        return (ac != null) ? ac.done : false;
    }

    /**
     * Copies output bytes into data at offset, up to length, and returns the count; a buffer not
     * fully read stays in currentBuffer for the next call. The loop ends at end of stream, when
     * length is used up, when try-again retries run out, on any other negative status, and for
     * encoders after one read.
     */
    public static int pullOutput(long id, byte[] data, int offset, int length, long timeout, int retryCount)
    {
        OMSimpleCodec ac = getCodec(id);
        if (ac == null)
            return 0;
        
        ac.ensureInitialized();

        int appendedLength = 0;
        try {
            while (! ac.done && length > 0) {
                if (ac.currentBuffer == null) {
                    int outputBufferIndex = ac.codec.dequeueOutputBuffer(ac.info, timeout);
                    
                    if (outputBufferIndex >= 0) {
                        // The end-of-stream buffer is neither read nor released here; done stops
                        // this loop and later calls.
                        if ((ac.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            ac.done = true;
                            Log.w(LOG_TAG, enc_or_dec(id) + "@[" + System.currentTimeMillis() + "]: end_of_stream" + outputBufferIndex);
                        } else if((ac.info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            // Codec-config output is kept as the magic cookie and not returned to
                            // the caller as audio data.
                            ac.magicCookie = new byte[ac.info.size];
                            ac.outputBuffers[outputBufferIndex].get(ac.magicCookie);
                            ac.codec.releaseOutputBuffer(outputBufferIndex, false);
                        } else {
                            ac.currentBufferIndex = outputBufferIndex;
                            ac.currentBuffer = ac.outputBuffers[ac.currentBufferIndex];
                            // Position and limit bracket the valid bytes, so remaining() is the
                            // unread size.
                            ac.currentBuffer.position(ac.info.offset);
                            ac.currentBuffer.limit(ac.info.offset + ac.info.size);
                        }
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        ac.outputBuffers = ac.codec.getOutputBuffers();
                    } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        MediaFormat outputFormat = ac.codec.getOutputFormat();
                        // Only decoders compute a remapping; encoders keep the default of 1.
                        if (!ac.isEncoder)
                        {
                            int outputChannels = outputFormat.getInteger("channel-count");
                            // Integer division: configuring 2 channels and decoding 1 gives 2; a
                            // decoded count above the configured one is passed on as decoded (1).
                            ac.channelRemapping = Math.max(1, ac.format.getInteger("channel-count")/outputChannels);
                        }
                    } else {
                        // Any other negative status, and a try-again once retries are exhausted,
                        // ends the loop with what has been copied so far.
                        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER)
                        {
                            if (retryCount-- > 0) {
                                timeout *= 2;
                                continue;
                            }
                        }
        
                        break;
                    }
                }
                else
                {
                    // With remapping this counts bytes taken from the buffer, while the bytes
                    // written to data are that times channelRemapping, e.g. 100 bytes with
                    // remapping 2 write 200 and advance offset by 200.
                    int amountToAppend = Math.min(length, ac.currentBuffer.remaining());
        
                    if (ac.channelRemapping == 1) {
                        ac.currentBuffer.get(data, offset, amountToAppend);
                    } else {
                        byte[] tmpData = new byte[amountToAppend];
                        ac.currentBuffer.get(tmpData, 0, amountToAppend);
                        // The remapped bytes land in "data" at offset.
                        amountToAppend = remapChannel(tmpData, data, offset, ac.bytesPerSample, ac.channelRemapping);
                    }
                    offset+= amountToAppend;
                    length -= amountToAppend;
                    appendedLength += amountToAppend;
        
                    // are we done with this one?
                    if (ac.currentBuffer.remaining() == 0)
                    {
                        // clear restores full position and limit before the buffer goes back to
                        // the codec.
                        ac.currentBuffer.clear();
        
                        // Release it.
                        ac.codec.releaseOutputBuffer(ac.currentBufferIndex, false);
                        ac.currentBuffer = null;
                    }
                    
                    // if we're encoding, return after one packet is read; otherwise return all available data
                    if (ac.isEncoder)
                        break;
                }
            }
        } catch (Throwable t) {
            Log.e(LOG_TAG, enc_or_dec(id) + "Exception pulling output:");
            dumpThrowable (t);
        }
        
        return appendedLength;
    }

    /**
     * Before the first configure nothing is needed, since initializeCodec will read the current
     * format then; afterwards the component is released and a new one is created and configured
     * with that format.
     */
    private void reinitializeCodecIfNecessary() {
        // See if we need to re-initialize the codec. (If it's already been
        // initialized.)
        if (initialized) {
            codec.stop();
            codec.release();
            
            try {
                codec = createCodecByType(codecType, isEncoder);
                initializeCodec();
            } catch (Exception e) {
                throw new RuntimeException("Couldn't instantiate codec: " + e);
            }
        }
    }
    private static void removeCodec(long id)
    {
        synchronized(OMSimpleCodec.class)
        {
            codecMap.remove(id);
        }
    }

    /**
     * From Lollipop, MediaCodec.reset returns the same component to its unconfigured state and
     * initializeCodec reconfigures it; on earlier versions the component is replaced instead, and
     * only if it was already initialized.
     */
    public static void reset(long id) {
        OMSimpleCodec c = getCodec(id);

        if (c != null)
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                c.codec.reset();
                c.initializeCodec();
            }
            else
                c.reinitializeCodecIfNecessary();
        }
    }

    /**
     * Changes only the stored format, taking effect the next time the codec is configured.
     */
    public static void setBitRate(long id, int bitRate) {
        OMSimpleCodec ac = getCodec(id);
        if (ac == null)
            return;
        
        ac.format.setInteger("bitrate", bitRate);
    }
    /**
     * Copies the first length bytes as codec-specific data and stores them in the format as csd-0,
     * marking ADTS input when asked; length 0 or an unknown id does nothing.
     */
    public static void setMagicCookie(long id, byte[] cookieData, int length, boolean is_adts)
    {
        OMSimpleCodec ac = getCodec(id);
        if (length > 0 && ac != null)
        {
            ac.magicCookie = new byte[length];
            System.arraycopy(cookieData, 0, ac.magicCookie, 0, length);
            
            if(is_adts)
            {
                //specified adts audio type
                ac.format.setInteger("is-adts", 1);
            }
            // wrap shares the magicCookie array rather than copying it.
            ByteBuffer bb = ByteBuffer.wrap(ac.magicCookie);
            ac.format.setByteBuffer("csd-0", bb);
            String log_msg = String.format("csd-0 magic cookie size = %d" ,length);
            if(length >=5) {
                log_msg += String.format(", first 5 bytes = %02x%02x%02x%02x%02x" ,
                        ac.magicCookie[0],
                        ac.magicCookie[1],
                        ac.magicCookie[2],
                        ac.magicCookie[3],
                        ac.magicCookie[4]);
            } else if (length >= 2) {
                log_msg +=  String.format(", first 2 bytes = %02x%02x",
                        ac.magicCookie[0], ac.magicCookie[1]);
            }
            // A codec already configured is rebuilt so the new csd-0 applies; an unconfigured one
            // picks it up at its first configure.
            ac.reinitializeCodecIfNecessary();
        }
    }
}
