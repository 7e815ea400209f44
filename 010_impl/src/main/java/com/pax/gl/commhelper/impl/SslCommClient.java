/*
 * Runs a TLS client connection whose incoming bytes are pumped by a background ReceiveThread into
 * a shared ring buffer, and recv and recvNonBlocking take data from that buffer rather than from
 * the socket. connect must run first: it applies the cipher suites, protocols and hostname
 * verifier set beforehand, connects, handshakes and starts the reader, while send writes straight
 * to the socket's output stream. The reader reports its end through the volatile recvError.
 * Callers break a blocking recv through the volatile recvCancelled flag, which disconnect, reset
 * and cancelRecv set before taking the object's lock.
 */
package com.pax.gl.commhelper.impl;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.pax.gl.commhelper.IComm;
import com.pax.gl.commhelper.ICommSslClient;
import com.pax.gl.commhelper.ISslKeyStore;
import com.pax.gl.commhelper.exception.CommException;
import com.pax.usbhost.RingBuffer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;

/**
 * for internal use only!
 */
class SslCommClient extends AbstractComm implements ICommSslClient {
	private static final String TAG = SslCommClient.class.getSimpleName();

	// 定义用于连接的服务器信息和套接字相关变量
	private String host; // 服务器地址
	private int port; // 服务器端口号
	private SSLSocket socket; // SSL连接套接字
	private X509HostnameVerifier hostnameVerifier; // 添加主机名验证器，验证服务器的IP地址与证书中的域名是否匹配
	private String[] protocols; // 启用的SSL/TLS协议版本数组 , 修改SSL/TLS版本号
	private OutputStream outputStream; // 输出流，用于向服务器发送数据
	private InputStream inputStream; // 输入流，用于从服务器读取数据
	private ISslKeyStore keyStore; // 密钥存储类对象
	private String[] cipherSuites = null; // 可用的加密套件数组
	private Context context; // 上下文环境
	/**
	 * Volatile because other threads set it without the lock while recv polls it; recv clears it
	 * on entry, so only a cancel that arrives during that call stops it.
	 */
	private volatile boolean recvCancelled; // 接收过程中断状态
	/**
	 * Set only after the whole connect sequence succeeds and cleared in disconnect; send and recv
	 * refuse to work while it is false.
	 */
	private boolean isConnected = false; // 是否已经与服务器建立连接
	/**
	 * A new one is created for each new receive thread, which opens it once it is running so
	 * startReceiveThread can stop waiting.
	 */
	private ConditionVariable readyCondition; // 接收线程就绪信号

	/**
	 * ssl client Constructor
	 * 
	 * @param context
	 *            context
	 * @param host
	 *            host address
	 * @param port
	 *            port
	 */
	public SslCommClient(Context context, String host, int port, @NonNull ISslKeyStore keystore) {
		this.context = context;
		this.host = host;
		this.port = port;
		this.keyStore = keystore;
		this.cipherSuites = null;
		this.hostnameVerifier = null;
	}

	@Override
	public synchronized void connect() throws CommException {
		GLCommDebug.d(TAG, ">>>connect");
		try {
			// A new factory is built on each call, so a verifier, cipher suites or protocols set
			// after connecting take effect only on the next connect.
			TlsSocketFactory sslSocketFactory = new TlsSocketFactory(keyStore, host);
			if(hostnameVerifier != null) {
				sslSocketFactory.setHostnameVerifier(hostnameVerifier); // 设置主机名验证器
			}

			socket = (SSLSocket) sslSocketFactory.createSocket();
	
			// When no socket is produced the method returns quietly with isConnected still false,
			// so getConnectStatus reports DISCONNECTED.
			if (socket == null){
				return;
			}

			if (cipherSuites != null && cipherSuites.length > 0) {
				GLCommDebug.d(TAG, "set enabled cipher suites"); // 设置启用的加密套件
				socket.setEnabledCipherSuites(cipherSuites);
			}
			if (protocols != null && protocols.length > 0) {
				GLCommDebug.d(TAG, "set enabled protocols");
				socket.setEnabledProtocols(protocols);    // 修改SSL/TLS版本号
			}

			SocketAddress svrAddr = PaxGLComm.createSocketAddress(host, port);

			int connectTimeout = getConnectTimeout();
			long start = SystemClock.currentThreadTimeMillis();
			socket.connect(svrAddr, connectTimeout);

			long timeSpent = SystemClock.currentThreadTimeMillis() - start;

			// The handshake gets whatever is left of the connect timeout; for example, a 30000 ms
			// timeout with 1200 ms spent connecting leaves 28800 ms.
			socket.setSoTimeout((int) (connectTimeout - timeSpent)); // 握手超时
			socket.startHandshake();
			inputStream = socket.getInputStream();
			outputStream = socket.getOutputStream();

			// The reader thread must block with no deadline, because recv enforces its own timeout
			// against the ring buffer.
			socket.setSoTimeout(0); // 0 表示读取不超时

			// The streams are assigned above because the thread's run loop reads inputStream as
			// soon as it starts.
			startReceiveThread();
			if (ringBuffer == null) {
				ringBuffer = new RingBuffer(10240);
			}
			isConnected = true;

			GLCommDebug.d(TAG, "ssl connected");

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure closes the half-open socket. A handshake failure gets its own error code
			// and anything else becomes ERR_CONNECT, and only the cause of the caught exception is
			// passed on, which may be null.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ignored) {
			}
			if (e instanceof SSLHandshakeException){
				throw new CommException(CommException.ERR_SSL_HANDSHAKE, e.getCause());
			}
			throw new CommException(CommException.ERR_CONNECT, e.getCause());
		}
	}

	@Override
	public EConnectStatus getConnectStatus() {
		if (isConnected){
			return IComm.EConnectStatus.CONNECTED;
		}else {
			return IComm.EConnectStatus.DISCONNECTED;
		}
	}

	@Override
	public void disconnect() throws CommException {
		GLCommDebug.d(TAG, ">>>disconnect");
		// Set before waiting for the lock, so a recv that holds the monitor sees it, throws
		// ERR_CANCELLED and lets this method in.
		recvCancelled = true;
		synchronized (this) {
			try {
				if (socket != null) {
					// Closing the socket makes the reader's blocking read fail, which ends its
					// loop so the join below can return.
					socket.close(); // 断开连接
					socket = null;
					if (receiveThread != null) {
						receiveThread.join(); // the reader records its error on the closed socket, so connect() starts a new one
					}
					GLCommDebug.d(TAG, "ssl socket closed");
				}
			} catch (Exception e) {
				e.printStackTrace();
				throw new CommException(CommException.ERR_DISCONNECT);
			} finally {
				// Runs even when closing fails, so the client ends up reported as disconnected and
				// later recv calls are rejected.
				ringBuffer = null;
				inputStream = null;
				outputStream = null;
				isConnected = false;
				GLCommDebug.d(TAG, "ssl close finally");
			}
		}
	}

	@Override
	public synchronized void send(byte[] data) throws CommException {
		GLCommDebug.d(TAG, ">>>send");
		if (outputStream == null || !isConnected) {
			GLCommDebug.w(TAG, "not connected");
			throw new CommException(CommException.ERR_SEND);
		}
		if (data == null || data.length == 0) {
			GLCommDebug.d(TAG, "no data, noting to do");
			return;
		}
		try {
			outputStream.write(data);
		} catch (Exception e) {
			e.printStackTrace();
			throw new CommException(CommException.ERR_SEND, e.getCause());
		}
	}

	@Override
	public synchronized byte[] recv(int expLen) throws CommException {
		GLCommDebug.d(TAG, ">>>recv,expLen=" + expLen);
		if (!isConnected || ringBuffer == null) {
			GLCommDebug.e(TAG, "not connected or recv thread has terminated");
			throw new CommException(CommException.ERR_RECV);
		}
		if (expLen <= 0) {
			return new byte[0];
		}
		byte[] buf = new byte[expLen];
		try 
		{
			int totalLen = 0;
			// When this deadline passes, recv returns whatever has arrived instead of throwing, so
			// a timeout yields a short or empty array.
			long countDown = getRecvTimeout();
			long end = System.currentTimeMillis() + countDown;
			recvCancelled = false;
			while (totalLen < buf.length) 
			{
				if (System.currentTimeMillis() >= end) 
				{
					break;
				}
				if (recvCancelled) 
				{
					GLCommDebug.w(TAG, "recv terminated! currently recved " + totalLen);
					throw new CommException(CommException.ERR_CANCELLED);
				}
				// The ring buffer read returns only what is available, possibly zero, so the loop
				// keeps polling and yielding until the request is filled.
				int cLen = ringBuffer.read(buf, totalLen, buf.length - totalLen);
				totalLen += cLen;
				Thread.yield();
				// Once the reader has died, the buffer is drained one last time: for expLen 10
				// with 4 bytes left, those 4 are returned. Only when nothing at all has been
				// collected is the reader's exception thrown, and it is then reported as ERR_RECV.
				if (recvError != null) 
				{
					GLCommDebug.w(TAG, "recv exception! try check ringbuffer again..., current total " + totalLen);
					cLen = ringBuffer.read(buf, totalLen, buf.length - totalLen);
					totalLen += cLen;
					if (totalLen <= 0) 
					{
						GLCommDebug.e(TAG, "nothing in ringbuffer, throw exception");
						throw recvError;
					}
					GLCommDebug.w(TAG, totalLen + "bytes in ringbuffer, return data");
					break;
				}
			}
			if(totalLen == 0) 
			{
				GLCommDebug.w(TAG, "recv nothing");
			}
			byte[] ret = new byte[totalLen];
			System.arraycopy(buf, 0, ret, 0, totalLen);
			return ret;
		} 
		catch( CommException ce )
		{
			// Cancellation keeps its own code so callers can tell it apart from a failed read;
			// other errors become ERR_RECV with the original cause.
			if(ce.getErrCode() == CommException.ERR_CANCELLED)
			{
				throw ce;
			}
			throw new CommException(CommException.ERR_RECV, ce.getCause());
		}
		catch (Exception e) 
		{
			throw new CommException(CommException.ERR_RECV, e.getCause());
		}
	}

	@Override
	public synchronized byte[] recvNonBlocking() throws CommException {
		GLCommDebug.d(TAG, ">>>recvNonBlocking");
		if (!isConnected || ringBuffer == null) {
			GLCommDebug.e(TAG, "not connected or recv thread has terminated");
			throw new CommException(CommException.ERR_RECV);
		}
		if (ringBuffer != null)
			return ringBuffer.readAll();
		else
			return new byte[0];
	}

	@Override
	public void reset() {
		GLCommDebug.d(TAG, ">>>reset");
		// Cancelling first releases a recv in progress; then the lock is taken and the buffered
		// data dropped.
		recvCancelled = true;
		synchronized (this) {
			if (ringBuffer != null)
				ringBuffer.clear();
		}
	}

	@Override
	public void cancelRecv() {
		GLCommDebug.d(TAG, ">>>cancelRecv");
		// Not synchronized, so another thread can call it while recv holds the lock.
		recvCancelled = true;
	}

	/**
	 * Written by the reader thread when its loop ends and read by recv and startReceiveThread; it
	 * is volatile so those threads see it without the lock.
	 */
	private volatile Exception recvError = null;
	private ReceiveThread receiveThread = null;
	private RingBuffer ringBuffer;

	private void startReceiveThread() {
		// A thread that recorded an error has finished, so it is dropped and a new one is started.
		if (recvError != null) {
			// receive thread terminated, need restart
			receiveThread = null;
			recvError = null;
		}

		if (receiveThread == null) {
			// start receive thread
			receiveThread = new ReceiveThread();
			readyCondition = new ConditionVariable();
			receiveThread.start();
			// Waits at most 2000 ms for the thread to signal it is running; if that time runs out,
			// connect goes on anyway.
			readyCondition.block(2000); // wait for 2 seconds until thread is ready to read
		}
	}

	class ReceiveThread extends Thread {
		private byte[] readBuffer = new byte[10240];

		public ReceiveThread() {
			// Each new reader starts with an empty 10240-byte buffer, which discards data left
			// from an earlier connection.
			ringBuffer = new RingBuffer(10240);
		}

		@Override
		public void run() {
			Looper.prepare();
			try {
				if (readyCondition != null) {
					readyCondition.open();
				}
				while (true) {
					int len = inputStream.read(readBuffer); // Obtain incoming data
					// End of stream is turned into an IOException so it is recorded in recvError
					// like any other read failure.
					if (len < 0) {
						throw new IOException("input stream read error: " + len);
					}

					ringBuffer.write(readBuffer, len);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Every exit from the loop ends here, so recvError is set whenever the thread
				// stops.
				recvError = e;
				readBuffer = null;
			}
		}
	}

	/**
	 * Holds the enabled and supported cipher suites.
	 */
	private class SslCipherSuites implements ISslCipherSuites {
		private String[] enabledSuites;
		private String[] supportedSuites;

		@Override
		public String[] getEnabledCipherSuites() {
			return this.enabledSuites;
		}

		public String[] setEnabledCipherSuites(String[] enabledCipherSuites) {
			this.enabledSuites = enabledCipherSuites;
			return enabledCipherSuites;
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return this.supportedSuites;
		}

		public String[] setSupportedCipherSuites(String[] supportedCipherSuites) {
			this.supportedSuites = supportedCipherSuites;
			return supportedCipherSuites;
		}
	}

	@Override
	public ISslCipherSuites getCipherSuites() {
		// Reports the enabled and supported suites of the platform's default context, not the list
		// given to setCipherSuites, and returns null if no default context is available.
		SslCipherSuites suites = new SslCipherSuites();
		try {
            suites.setEnabledCipherSuites(SSLContext.getDefault().createSSLEngine().getEnabledCipherSuites());
            suites.setSupportedCipherSuites(SSLContext.getDefault().createSSLEngine().getSupportedCipherSuites());
		}
		catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
            return null;
		}
		return suites;
	}

	@Override
	public void setCipherSuites(String[] cipherSuites) {
		// Only stored here and applied to the socket on the next connect; null or an empty array
		// leaves the socket's defaults in place.
		this.cipherSuites = cipherSuites;
	}

	@Override
	public void setHostnameVerifier(X509HostnameVerifier hostnameVerifier) {
		this.hostnameVerifier=hostnameVerifier;
	}

	@Override
	public void setEnabledProtocols(String[] protocols) {
		this.protocols=protocols;
	}

}
