/*
 * Holds one statistics snapshot created by native code: one media block each for audio and video,
 * a transport block and a connection life-cycle state. The outer report and each nested class are
 * built through annotated constructors that native code calls by position. Their getters and
 * setters change only the Java copy. The enum maps native integer indices to life-cycle steps by
 * declaration order, so the constant order is part of the contract with native code.
 */
package org.dalsano.webrtc.sdk.bean;

import org.dalsano.webrtc.CalledByNative;

public class VloudStatsReport {
    /**
     * Audio and video share the VloudStatsMedia type, so fields such as width, height and
     * frameRate exist on the audio block too. The class stores whatever the constructor was given,
     * including null.
     */
    private VloudStatsMedia audio;
    private VloudStatsMedia video;
    private VloudStatsTransport transport;
    private VloudLifeState lifeState;

    /**
     * Stores the four nested objects as given. The parameter order is audio, video, transport,
     * lifeState, and native callers must match it even though the getters below list lifeState
     * before transport.
     */
    @CalledByNative
    public VloudStatsReport(VloudStatsMedia audio, VloudStatsMedia video, VloudStatsTransport transport, VloudLifeState lifeState) {
        this.audio = audio;
        this.video = video;
        this.transport = transport;
        this.lifeState = lifeState;
    }

    public VloudStatsMedia getAudio() {
        return audio;
    }

    /**
     * Setters replace a whole block; null is accepted, and later getters then return null.
     */
    public void setAudio(VloudStatsMedia audio) {
        this.audio = audio;
    }

    public VloudStatsMedia getVideo() {
        return video;
    }

    public void setVideo(VloudStatsMedia video) {
        this.video = video;
    }

    public VloudLifeState getLifeState() {
        return lifeState;
    }

    public void setLifeState(VloudLifeState lifeState) {
        this.lifeState = lifeState;
    }

    public VloudStatsTransport getTransport() {
        return transport;
    }

    public void setTransport(VloudStatsTransport transport) {
        this.transport = transport;
    }

    /**
     * Connection-level counters as supplied by native code. Totals and bitrates are longs, while
     * the two byte rates are doubles rather than the floats used in VloudStatsMedia.
     */
    public static class VloudStatsTransport {
        private String localAddress;
        private String remoteAddress;
        private String protocol;
        private long bytesSent;
        private long bytesReceived;
        private long RTT;
        private long availableSendBitrate;
        private long transmitBitrate;
        private long availableRecvBitrate;
        private double byteRecRate;
        private double byteSendRate;

        /**
         * The annotation's value names this nested class for the native side. The eleven
         * parameters must keep their order: byteRecRate and byteSendRate are both doubles, so
         * swapping them would still compile and silently exchange the values.
         */
        @CalledByNative(value = "VloudStatsTransport")
        public VloudStatsTransport(String localAddress, String remoteAddress, String protocol, long bytesSent, long bytesReceived, long RTT, long availableSendBitrate, long transmitBitrate, long availableRecvBitrate, double byteRecRate, double byteSendRate) {
            this.localAddress = localAddress;
            this.remoteAddress = remoteAddress;
            this.protocol = protocol;
            this.bytesSent = bytesSent;
            this.bytesReceived = bytesReceived;
            this.RTT = RTT;
            this.availableSendBitrate = availableSendBitrate;
            this.transmitBitrate = transmitBitrate;
            this.availableRecvBitrate = availableRecvBitrate;
            this.byteRecRate = byteRecRate;
            this.byteSendRate = byteSendRate;
        }

        public String getLocalAddress() {
            return localAddress;
        }

        public void setLocalAddress(String localAddress) {
            this.localAddress = localAddress;
        }

        public String getRemoteAddress() {
            return remoteAddress;
        }

        public void setRemoteAddress(String remoteAddress) {
            this.remoteAddress = remoteAddress;
        }

        public String getProtocol() {
            return protocol;
        }

        public void setProtocol(String protocol) {
            this.protocol = protocol;
        }

        public long getBytesSent() {
            return bytesSent;
        }

        public void setBytesSent(long bytesSent) {
            this.bytesSent = bytesSent;
        }

        public long getBytesReceived() {
            return bytesReceived;
        }

        public void setBytesReceived(long bytesReceived) {
            this.bytesReceived = bytesReceived;
        }

        public long getRTT() {
            return RTT;
        }

        public void setRTT(long RTT) {
            this.RTT = RTT;
        }

        public long getAvailableSendBitrate() {
            return availableSendBitrate;
        }

        public void setAvailableSendBitrate(long availableSendBitrate) {
            this.availableSendBitrate = availableSendBitrate;
        }

        public long getTransmitBitrate() {
            return transmitBitrate;
        }

        public void setTransmitBitrate(long transmitBitrate) {
            this.transmitBitrate = transmitBitrate;
        }

        public long getAvailableRecvBitrate() {
            return availableRecvBitrate;
        }

        public void setAvailableRecvBitrate(long availableRecvBitrate) {
            this.availableRecvBitrate = availableRecvBitrate;
        }

        public double getByteRecRate() {
            return byteRecRate;
        }

        public void setByteRecRate(double byteRecRate) {
            this.byteRecRate = byteRecRate;
        }

        public double getByteSendRate() {
            return byteSendRate;
        }

        public void setByteSendRate(double byteSendRate) {
            this.byteSendRate = byteSendRate;
        }
    }

    /**
     * Pairs a life-cycle step with a time value supplied by native code; the time is stored as
     * given, with no conversion or check.
     */
    public static class VloudLifeState {
        private VloudPeerLifeStatus lifeStatus;

        private long time;

        /**
         * Native code supplies the step as a VloudPeerLifeStatus object, which fromNativeIndex can
         * produce from an integer index.
         */
        @CalledByNative(value = "VloudLifeState")
        public VloudLifeState(VloudPeerLifeStatus lifeStatus, long time) {
            this.lifeStatus = lifeStatus;
            this.time = time;
        }

        public VloudPeerLifeStatus getLifeStatus() {
            return lifeStatus;
        }

        public void setLifeStatus(VloudPeerLifeStatus lifeStatus) {
            this.lifeStatus = lifeStatus;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    /**
     * Life-cycle steps of a peer, from dispatcher lookup through the ws connection and room join
     * to streaming, ICE and the first frame. Steps cross the native boundary by ordinal, so new
     * constants must go at the end and existing ones must never be reordered or removed, or every
     * later index shifts.
     */
    public enum VloudPeerLifeStatus {
        requestDispatcher,  //请求dispatcher
        gotDispatcher,  //获取到dispatcher
        startWs,  //开始ws连接
        connectedWs,  //ws连接成功
        joinRoom,  //加入房间
        roomJoined,  //已加入房间
        startStream,//开始流
        haveSdp,  //获取到SDP
        iceFailed,  //ICE失败
        iceCnt,  //ICE连接
        endStream,
        iceClose,
        firstFrame;//首帧

        /**
         * Indexes values() directly: 0 gives requestDispatcher, 5 gives roomJoined and 12 gives
         * firstFrame, the last of the thirteen constants. Any index below 0 or above 12 throws
         * ArrayIndexOutOfBoundsException rather than returning null.
         */
        @CalledByNative(value = "VloudPeerLifeStatus")
        static VloudPeerLifeStatus fromNativeIndex(int nativeIndex) {
            return VloudPeerLifeStatus.values()[nativeIndex];
        }
    }

    /**
     * Per-stream RTP counters and rates for either audio or video. Cumulative byte and packet
     * counts are longs, frame and request counts are ints, and the three per-second rates are
     * floats.
     */
    public static class VloudStatsMedia {
        private String codec;//编码
        private long ssrc;
        private long bytesSent;
        /**
         * Spelled byteReceived, singular, unlike bytesSent, and its getter and setter follow that
         * spelling: getByteReceived and setByteReceived.
         */
        private long byteReceived;
        private long packetsLost;  //RTP丢包数
        private long packetsReceived;  //收到peer的RTP包个数
        private long packetsSent;  //发给peer的RTP包个数
        private int framesEncoded;  //编码帧数
        private int frameRate;  //帧率
        private int width;     //分辨率(宽)
        private int height;    //分辨率(高)
        private int nacks;     //重传请求包的个数
        private int plis;  //接收端发给发送端的关键帧请求包的个数
        private int firs;  //接收端发给发送端的完整帧请求包的个数
        private int delay;  //延迟
        private int jitterBuf;  //抖动缓冲区
        private float byteRecRate;  //每秒收到的字节数
        private float byteSentRate;  //每秒发出的字节数
        private float packetRecRate;  //每秒收到RTP包的个数

        /**
         * The nineteen parameters are matched by position. Several neighbours share a type, such
         * as the long counters, the int counts and the three floats, so swapping two of them keeps
         * the signature the same and silently exchanges their values instead of failing.
         */
        @CalledByNative(value = "VloudStatsMedia")
        public VloudStatsMedia(String codec, long ssrc, long bytesSent, long byteReceived, long packetsLost, long packetsReceived, long packetsSent, int framesEncoded, int frameRate, int width, int height, int nacks, int plis, int firs, int delay, int jitterBuf, float byteRecRate, float byteSentRate, float packetRecRate) {
            this.codec = codec;
            this.ssrc = ssrc;
            this.bytesSent = bytesSent;
            this.byteReceived = byteReceived;
            this.packetsLost = packetsLost;
            this.packetsReceived = packetsReceived;
            this.packetsSent = packetsSent;
            this.framesEncoded = framesEncoded;
            this.frameRate = frameRate;
            this.width = width;
            this.height = height;
            this.nacks = nacks;
            this.plis = plis;
            this.firs = firs;
            this.delay = delay;
            this.jitterBuf = jitterBuf;
            this.byteRecRate = byteRecRate;
            this.byteSentRate = byteSentRate;
            this.packetRecRate = packetRecRate;
        }

        public String getCodec() {
            return codec;
        }

        public void setCodec(String codec) {
            this.codec = codec;
        }

        public long getSsrc() {
            return ssrc;
        }

        public void setSsrc(long ssrc) {
            this.ssrc = ssrc;
        }

        public long getBytesSent() {
            return bytesSent;
        }

        public void setBytesSent(long bytesSent) {
            this.bytesSent = bytesSent;
        }

        public void setPacketsSent(long packetsSent) {
            this.packetsSent = packetsSent;
        }

        public long getPacketsSent() {
            return packetsSent;
        }

        public int getFramesEncoded() {
            return framesEncoded;
        }

        public void setFramesEncoded(int framesEncoded) {
            this.framesEncoded = framesEncoded;
        }

        public int getFrameRate() {
            return frameRate;
        }

        public void setFrameRate(int frameRate) {
            this.frameRate = frameRate;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getNacks() {
            return nacks;
        }

        public void setNacks(int nacks) {
            this.nacks = nacks;
        }

        public int getPlis() {
            return plis;
        }

        public void setPlis(int plis) {
            this.plis = plis;
        }

        public int getFirs() {
            return firs;
        }

        public void setFirs(int firs) {
            this.firs = firs;
        }

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public int getJitterBuf() {
            return jitterBuf;
        }

        public void setJitterBuf(int jitterBuf) {
            this.jitterBuf = jitterBuf;
        }

        public long getByteReceived() {
            return byteReceived;
        }

        public void setByteReceived(long byteReceived) {
            this.byteReceived = byteReceived;
        }

        public long getPacketsLost() {
            return packetsLost;
        }

        public void setPacketsLost(long packetsLost) {
            this.packetsLost = packetsLost;
        }

        public long getPacketsReceived() {
            return packetsReceived;
        }

        public void setPacketsReceived(long packetsReceived) {
            this.packetsReceived = packetsReceived;
        }

        public float getByteRecRate() {
            return byteRecRate;
        }

        public void setByteRecRate(float byteRecRate) {
            this.byteRecRate = byteRecRate;
        }

        public float getByteSentRate() {
            return byteSentRate;
        }

        public void setByteSentRate(float byteSentRate) {
            this.byteSentRate = byteSentRate;
        }

        public float getPacketRecRate() {
            return packetRecRate;
        }

        public void setPacketRecRate(float packetRecRate) {
            this.packetRecRate = packetRecRate;
        }
    }
}
