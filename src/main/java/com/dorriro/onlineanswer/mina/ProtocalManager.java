/*
 * Keeps one process-wide MINA TCP client that exchanges newline-delimited UTF-8 text with the game
 * server and sends a heartbeat when the client stops writing. connect() builds the connector,
 * installs a ServerConn as its I/O handler and blocks until the first connect attempt finishes.
 * reConnect() reuses that connector on a background task and flags ServerConn so the new session
 * sends a reconnect command instead of presence. The Android Handler given to setHandler is shared
 * with ServerConn and also receives heartbeat round-trip times (message 8). connect() must run
 * before reConnect(), and ServerConn is built with whatever handler is set at that moment.
 */
package com.dorriro.onlineanswer.mina;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.dorriro.onlineanswer.http.RequestFactory;
import com.dorriro.onlineanswer.util.GlobalVar;
import com.dorriro.onlineanswer.util.LogX;

import java.net.InetSocketAddress;
import java.nio.charset.Charset;

import org.apache.mina.core.filterchain.DefaultIoFilterChainBuilder;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.LineDelimiter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.filter.keepalive.KeepAliveFilter;
import org.apache.mina.filter.keepalive.KeepAliveMessageFactory;
import org.apache.mina.filter.keepalive.KeepAliveRequestTimeoutHandler;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class ProtocalManager {

	/**
	 * Created eagerly; the private constructor leaves getInstance() as the only way to reach it.
	 */
	private static ProtocalManager instance = new ProtocalManager();
	/**
	 * Null until connect() runs, so the forwarding methods below check it; before connecting they
	 * do nothing, except enterHall, which posts message 5.
	 */
	public ServerConn sc;
	NioSocketConnector connector;
	Handler mHandler;
	
	/**
	 * Both values are in seconds: a "#C" request goes out after 7 idle seconds, and the timeout
	 * handler runs if no "#S" arrives within 15 seconds.
	 */
	public final static int HEART_INTERVAL = 7;
	public final static int HEART_TIMEOUT = 15;
	
	
	private ProtocalManager() {
		
	}
	public static ProtocalManager getInstance() {
		
		return instance;
	}
	/**
	 * Also pushes the handler into an existing ServerConn so its later incoming messages go to the
	 * new target.
	 */
	public void setHandler(Handler handler) {
		
		mHandler = handler;
		if (sc != null) {
			
			sc.setHandler(mHandler);
		}
	}

	public void connect() {

		connector = new NioSocketConnector();
		DefaultIoFilterChainBuilder chain = connector.getFilterChain();
		// Lines are split on "\n" in both directions, and the codec rejects any line longer than
		// 4096 characters.
		TextLineCodecFactory lineCodec = new TextLineCodecFactory(
				Charset.forName("UTF-8"),
				LineDelimiter.UNIX.getValue(),
				LineDelimiter.UNIX.getValue());
		lineCodec.setDecoderMaxLineLength(4096);
		lineCodec.setEncoderMaxLineLength(4096);
		ProtocolCodecFilter protocalCodecFilter = new ProtocolCodecFilter(
				lineCodec);
		// The codec is added before the keep-alive filter, so the heartbeat filter sees decoded
		// Strings; isResponse compares against the String "#S".
		chain.addLast("codec", protocalCodecFilter);
		// 设置Handler
		sc = new ServerConn(mHandler);
		connector.setHandler(sc);
		
		ClientKeepAliveFactoryImpl keepAliveFactory = new ClientKeepAliveFactoryImpl();
		// WRITER_IDLE means only a lack of outgoing writes triggers a heartbeat; incoming traffic
		// alone does not suppress it.
		KeepAliveFilter keepAliveFilter = new KeepAliveFilter(keepAliveFactory, IdleStatus.WRITER_IDLE, new KeepAliveRequestTimeoutHandler() {
			
			@Override
			public void keepAliveRequestTimedOut(KeepAliveFilter filter, IoSession session) throws Exception {
				// The dead session is closed first. A new connection is attempted only while
				// GlobalVar reports the network as up; otherwise the client stays disconnected.
				session.close(true);
				if (GlobalVar.isNetworkConnected) {
					
					reConnect();
				}
			}
		});
		keepAliveFilter.setRequestInterval(HEART_INTERVAL);
		keepAliveFilter.setRequestTimeout(HEART_TIMEOUT);
		
		connector.getFilterChain().addLast("heart", keepAliveFilter);
		
		connector.getSessionConfig().setTcpNoDelay(true); //设置无延迟
		
		//连接服务器
		ConnectFuture cf = connector.connect(new InetSocketAddress(RequestFactory.SERVER_HOST, RequestFactory.SOCKET_SEVER_PORT));
		// Blocks the calling thread until the attempt succeeds or fails; the outcome is not
		// checked here.
		cf.awaitUninterruptibly();
		
	}

	public void reConnect() {
		
		// The blocking await runs on the AsyncTask's background thread; onPostExecute adds
		// nothing.
		new AsyncTask<Object, Object, Object>() {
			
			@Override
			protected Object doInBackground(Object... params) {
				
				// Set before connecting so that sessionOpened for the new session sends
				// "reconnect". It is never reset, so every later session also takes that path.
				sc.isRecon = true;
				ConnectFuture cf = connector.connect(new InetSocketAddress(RequestFactory.SERVER_HOST, RequestFactory.SOCKET_SEVER_PORT));
				cf.awaitUninterruptibly();
				// a failed connect has no session
				if (cf.isConnected())
					LogX.print("New Session ID=" + cf.getSession().getId());
				return null;
			}
			protected void onPostExecute(Object result) {
				super.onPostExecute(result);
			}
		}.execute();
	}
	
	/**
	 * Only the client-initiated side is implemented: isRequest is always false and getResponse
	 * returns null, so this factory sends "#C" and recognises "#S" but never answers pings from
	 * the server.
	 */
	class ClientKeepAliveFactoryImpl implements KeepAliveMessageFactory {
        private static final String KAMSG_REQ = "#C";
        private static final String KAMSG_REP = "#S";
        @Override
        public Object getRequest(IoSession session) {
        	LogX.print("==发送#C");
            //返回心跳请求数据包内容，这里返回心跳请求字符串
        	sendTime = System.currentTimeMillis();
            return KAMSG_REQ;
        }
        @Override
        public Object getResponse(IoSession session, Object request) {
            return null;
        }
        @Override
        public boolean isRequest(IoSession session, Object message) {
            return false;
        }
        @Override
        public boolean isResponse(IoSession session, Object message) {
            //判断是不是心跳响应信息，如果是返回true,否则就返回false
        	boolean result = KAMSG_REP.equals(message);
        	if (result) {
        		respTime = System.currentTimeMillis();
        		Message msg = mHandler.obtainMessage(8);
        		// A request sent at 1000 ms and answered at 1085 ms gives arg1 = 85, the round
        		// trip in milliseconds.
        		msg.arg1 = (int) (respTime - sendTime);
        		msg.sendToTarget();
        	}
            return result;
        }
    }
	long sendTime;
	long respTime;
	
	public void enterHall(int size) {
		
		if (sc != null) {
			
			sc.enterHall(size);
		}else {
			
			mHandler.sendEmptyMessage(5);
		}
	}
	public void unPresence() {
	
		if (sc != null) {
			
			sc.unPresence();
		}
	}

	/**
	 * Disposing the connector ends its sessions, but sc keeps its reference, so the forwarding
	 * methods still pass their null check.
	 */
	public void close() {
		
		if (connector != null)
			connector.dispose();
	}
	
	public void getHomeInfo() {
		
		if (sc != null)
			sc.getHomeInfo();
	}
}
