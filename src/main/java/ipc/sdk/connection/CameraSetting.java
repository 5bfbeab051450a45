/*
 * Holds one camera's audio and video parameters, plus source and destination addresses and ports.
 * Resolution, compression format, bitrate and visual effect go through setters that accept only
 * the listed constants. Any other value is replaced by a fixed default, the same one the no-arg
 * constructor uses. The copy constructor also goes through those setters, so copying normalizes
 * values that were written straight into the public fields. appendCameraPara fills in the source
 * endpoints from a device address and two ports.
 */
package ipc.sdk.connection;

/**
 * 摄像机的音频视频参数
 *
 */
public class CameraSetting {
    /**
     * Resolution codes 0 to 2; setVideoResolution keeps only these and maps any other value to
     * QVGA.
     */
    public static final int VIDEO_RESOLUTION_QQVGA = 0; //视频分辨率QQVGA,视频窗口大小为160*120
    public static final int VIDEO_RESOLUTION_QVGA = 1;  //视频分辨率QVGA,视频窗口大小为320*240
    public static final int VIDEO_RESOLUTION_VGA = 2;  //视频分辨率VGA,视频窗口大小为640*480

    /**
     * Only these two codes pass setVideoCompressFormat; any other value becomes MPEG4 (0x10).
     */
    public static final int VIDEO_COMPRESS_FORMAT_MPEG4 = 0x10;  //视频的压缩格式
    public static final int VIDEO_COMPRESS_FORMAT_H264 = 0x11;

    /**
     * Each bitrate code equals the number in its name, e.g. 0xC0 is 192 and 0x100 is 256;
     * setBitrate accepts only these six exact values.
     */
    public static final int VIDEO_BITRATE_0 = 0x0;  //视频的码率
    public static final int VIDEO_BITRATE_32 = 0x20;
    public static final int VIDEO_BITRATE_64 = 0x40;
    public static final int VIDEO_BITRATE_128 = 0x80;
    public static final int VIDEO_BITRATE_192 = 0xC0;
    public static final int VIDEO_BITRATE_256 = 0x100;

    /**
     * setVisualEffect accepts 1 to 5 and turns anything else into 3.
     */
    public static final int VISUAL_EFFECT1 = 1; //取值1至5
    public static final int VISUAL_EFFECT2 = 2;
    public static final int VISUAL_EFFECT3 = 3;
    public static final int VISUAL_EFFECT4 = 4;
    public static final int VISUAL_EFFECT5 = 5;

    /**
     * Display and origin sizes are set independently of videoResolution; nothing here keeps them
     * in step.
     */
    public int videoHeight;
    public int videoWidth;
    public int videoOriginHeight;
    public int videoOriginWidth;

    /**
     * appendCameraPara writes the src addresses and ports; the dst ones are set only directly or
     * by copying.
     */
    public String dstVideoIp;
    public String dstAudioIp;
    public String srcVideoIp;
    public String srcAudioIp;

    public int dstAudioPort;
    public int dstVideoPort;
    public int srcAudioPort;
    public int srcVideoPort;

    public String encryption;
    public boolean audioIsOpen;

    /**
     * Private and written only through setVideoResolution, so it always holds 0, 1 or 2.
     */
    private int videoResolution; //视频分辨率
    /**
     * Public, so a direct write can hold a code the setter would reject; the copy constructor
     * normalizes such a value to MPEG4.
     */
    public int videoCompressFormat;//视频编码
    /**
     * Private and written only through setBitrate, so it is always one of the six bitrate codes.
     */
    private int bitrate;//码率
    /**
     * No setter exists; the no-arg constructor starts it at 5 and the copy constructor copies it.
     */
    public int framerate;//帧率
    /**
     * Public like videoCompressFormat, so it can hold a value outside 1 to 5 until it passes
     * through setVisualEffect.
     */
    public int visualEffect;

    /**
     * 初始化参数
     */
    public CameraSetting() {
        // Defaults are the same values the setters fall back to; sizes and ports start at 0, and
        // addresses and encryption at null.
        audioIsOpen = false;
        videoResolution = VIDEO_RESOLUTION_QVGA;
        videoCompressFormat = VIDEO_COMPRESS_FORMAT_MPEG4;
        bitrate = VIDEO_BITRATE_256;
        framerate = 5;
        visualEffect = VISUAL_EFFECT3;
    }

    /**
     * 根据已有参数初始化
     *
     * @param copy 已有参数
     */
    public CameraSetting(CameraSetting copy) {
        // Copying through the setters re-validates the source: a copy whose visualEffect was set
        // directly to 9 ends up with 3.
        setAudioState(copy.getAudioState());
        setVideoResolution(copy.getVideoResolution());
        setBitrate(copy.getBitrate());
        setVideoCompressFormat(copy.getVideoCompressFormat());
        setVisualEffect(copy.getVisualEffect());
        // framerate and every field after it are copied as they are, with no range check.
        framerate = copy.framerate;
        videoHeight = copy.videoHeight;
        videoWidth = copy.videoWidth;
        videoOriginHeight = copy.videoOriginHeight;
        videoOriginWidth = copy.videoOriginWidth;
        dstVideoIp = copy.dstVideoIp;
        dstAudioIp = copy.dstAudioIp;
        srcVideoIp = copy.srcVideoIp;
        srcAudioIp = copy.srcAudioIp;
        dstAudioPort = copy.dstAudioPort;
        dstVideoPort = copy.dstVideoPort;
        srcAudioPort = copy.srcAudioPort;
        srcVideoPort = copy.srcVideoPort;
        encryption = copy.encryption;
    }

    public void setAudioState(boolean audioState) {
        audioIsOpen = audioState;
    }

    public boolean getAudioState() {
        return audioIsOpen;
    }

    public void setVideoResolution(int resolution) {
        // Example: setVideoResolution(7) falls to default and stores 1 (QVGA).
        switch (resolution) {
            case VIDEO_RESOLUTION_QQVGA:
            case VIDEO_RESOLUTION_QVGA:
            case VIDEO_RESOLUTION_VGA:
                videoResolution = resolution;
                break;
            default:
                videoResolution = VIDEO_RESOLUTION_QVGA;
                break;
        }
    }

    public int getVideoResolution() {
        return videoResolution;
    }

    public void setVideoCompressFormat(int videoCompress) {
        switch (videoCompress) {
            case VIDEO_COMPRESS_FORMAT_MPEG4:
            case VIDEO_COMPRESS_FORMAT_H264:
                videoCompressFormat = videoCompress;
                break;
            default:
                videoCompressFormat = VIDEO_COMPRESS_FORMAT_MPEG4;
                break;
        }
    }

    public int getVideoCompressFormat() {
        return videoCompressFormat;
    }

    public void setBitrate(int videoBitrate) {
        // Only exact codes match; a near value such as 100 is not rounded to 0x80 but replaced by
        // 256.
        switch (videoBitrate) {
            case VIDEO_BITRATE_0:
            case VIDEO_BITRATE_32:
            case VIDEO_BITRATE_64:
            case VIDEO_BITRATE_128:
            case VIDEO_BITRATE_192:
            case VIDEO_BITRATE_256:
                bitrate = videoBitrate;
                break;
            default:
                bitrate = VIDEO_BITRATE_256;
                break;
        }
    }

    public int getBitrate() {
        return bitrate;
    }

    public void setVisualEffect(int effect) {
        switch (effect) {
            case VISUAL_EFFECT1:
            case VISUAL_EFFECT2:
            case VISUAL_EFFECT3:
            case VISUAL_EFFECT4:
            case VISUAL_EFFECT5:
                visualEffect = effect;
                break;
            default:
                visualEffect = VISUAL_EFFECT3;
                break;
        }
    }

    public int getVisualEffect() {
        return visualEffect;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * The size setters store any int, including zero or negative values.
     */
    public void setVideoWidth(int videoWidth) {
        this.videoWidth = videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public void setVideoHeight(int videoHeight) {
        this.videoHeight = videoHeight;
    }

    public int getVideoOriginWidth() {
        return videoOriginWidth;
    }

    public void setVideoOriginWidth(int videoWidth) {
        this.videoOriginWidth = videoWidth;
    }

    public int getVideoOriginHeight() {
        return videoOriginHeight;
    }

    public void setVideoOriginHeight(int videoHeight) {
        this.videoOriginHeight = videoHeight;
    }

    /**
     * Uses deviceIp for both source addresses. The parameters named dstAudioPort and dstVideoPort
     * shadow the fields, so the source ports receive the arguments and the destination fields stay
     * unchanged.
     */
    public void appendCameraPara(String deviceIp, int dstAudioPort, int dstVideoPort) {
        srcVideoIp = deviceIp;
        srcAudioIp = deviceIp;

        srcAudioPort = dstAudioPort;
        srcVideoPort = dstVideoPort;
    }
}
