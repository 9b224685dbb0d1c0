/*
 * Fetches either level bytes or a score-page answer with one HTTP GET on whatever thread runs it.
 * configure sets the query and mode and clears the result fields; run or fetch then does the
 * request. done turns true when the request ends, and failed tells whether it worked. Level
 * results go to Main.levelLoaded, and score text stays in response.
 */
package unnamed;

import Sablona.Main;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class RemoteFetcher implements Runnable {
    
	public boolean done;
	private int mode;
	public boolean failed;
	private String query;
	private String response; 
	public byte[] levelData;
	private Main game;
	
	public RemoteFetcher(Main f) {
		this.game = f;
	}
	
	public void fetch() {
		System.gc();
		String url;
		// mode -1 downloads level data, anything else queries the score page
		if (mode == -1)
			url = "http://www.game.example/levels/" + query;
		else
			url = "http://www.scores.example/skore.php?" + query;
		HttpConnection c = null;
		InputStream is = null;
		StringBuffer sb = new StringBuffer();
		try {
			c = (HttpConnection)Connector.open(url, Connector.READ_WRITE);
			c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("Content-Type", "x-www-form-urlencoded");
			is = c.openInputStream();
			
			
			if(c.getResponseCode() == HttpConnection.HTTP_OK) {
				// check retrieved data type
				int ch;
				if (mode == -1) {
					// Level data is capped at 5000 bytes: a 5001st byte sets failed, stops reading
					// and leaves levelData null.
					byte[] buf = new byte[5000]; 
					int i = 0;
					while((ch = is.read()) != -1) {
						if (i >= buf.length) {
							failed = true;
							break;
						}
						buf[i] = (byte)ch;
						i++;
					}
					if (failed) {
						this.levelData = null;
					} else {
						this.levelData = new byte[i]; 
						System.arraycopy(buf, 0, this.levelData, 0, i);
					}
				} else {
					// Each byte becomes one char with no charset decoding, so only single-byte
					// text reads back as sent.
					while((ch = is.read()) != -1) {
						sb.append((char)ch);
					}
					this.response = sb.toString();
				}
			}
			else failed = true;
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(is != null) is.close();
				if(c!= null) c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A level download has failed without levelData, a score query without a response.
			if(mode == -1 ? levelData == null : response == null) failed = true;
			done = true;
			
			// levelLoaded is called after every level fetch, and gets null after a failure.
			if (mode == -1)
				game.levelLoaded(this.levelData);
			else {
				System.out.println("GRADE=" + response);
				if (response != null && response.length() > 0) {
					// One trailing NUL character is cut from the score text.
					if (response.charAt(response.length()-1) == '\0') {
						StringBuffer trimmed = new StringBuffer(response);
						trimmed.delete(trimmed.length()-1,trimmed.length());
						response = trimmed.toString();
					}
				}
			}
		}
	}

	public void configure(String query, int mode) {
		this.query = query;
		// Resets the flags and the last answer so a fresh fetch can be polled. Call this before
		// starting each run.
		response = null;
		levelData = null;
		failed = false;
		done = false;
		this.mode = mode;
	}
	
	public void run() {
		fetch();
	}
}
