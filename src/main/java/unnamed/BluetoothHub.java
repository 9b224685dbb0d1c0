/*
 * Links this device to other game devices over Bluetooth L2CAP and carries game messages over
 * those links. startServer or startClient runs run on a new thread. The server branch publishes a
 * service and accepts links in a loop. The client branch runs an inquiry, then a service search
 * per device, and keeps the records for getServiceNames and connectTo. Each link sits at one index
 * in four parallel vectors. The send methods only queue bytes per link; flushAll sends each queue
 * as one packet, padded and marked with 0xFF, which readMessage splits back into typed messages
 * for Main.battle.
 */
package unnamed;

import Sablona.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.L2CAPConnection;
import javax.bluetooth.L2CAPConnectionNotifier;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;

/** Hub for Bluetooth ad-hoc. Contains method to load connect,broadcast etc.
 *
 */
public class BluetoothHub implements Runnable {

    /** consts */
    private final String serviceUuid = "01234557899866543210012282224327";
    
	/** Connection parts */
    public Vector connections = new Vector();
    /**
     * outBuffers, sendLimits and slots stay index-aligned with connections, so entry i of each
     * belongs to link i. Every add or remove must touch all four at the same index, as connectTo,
     * the accept loop and closeConnection do.
     */
    public Vector outBuffers = new Vector();
    /**
     * Each entry is a one-element short array holding the smallest packet length flushAll sends on
     * that link; it starts at 150 and rises to the longest packet sent so far.
     */
    public Vector sendLimits = new Vector();
    /**
     * Each entry is a three-byte array. Byte 0 set to 1 marks a link the filtered send methods
     * deliver to: connectTo sets it, and accepted links start at 0. Byte 1 is the player index the
     * accept loop assigned.
     */
    public Vector slots=new Vector();
    //instances
    private String friendlyName;
    public LocalDevice localDevice;
    /** flags */
    private boolean serving, listening;
    public BluetoothHub() {

        // If the local adapter can't be reached, the failure is only logged and localDevice stays
        // null.
        try {
            this.localDevice = LocalDevice.getLocalDevice();
            this.friendlyName = localDevice.getFriendlyName();
        } catch (BluetoothStateException e) {
            log("Cant get LocalDevice: "+e.getMessage());
        }
        notifier = null;
        this.serving = false;

    }




    public String[] getServiceNames() {
        String[] names;
        // Returns null until a client search has stored its records; otherwise one name per
        // record, in record order, taken from attribute 0x0100 and cast to String.
        if (this.serviceRecords == null) {
            return null;
        }
        int len = this.serviceRecords.size();
        names = new String[len];
        for (int i = 0; i < len; i++) {
            DataElement de = ((ServiceRecord) this.serviceRecords.elementAt(i)).getAttributeValue(0x0100);
            names[i] = (String) de.getValue();
        }
        return names;
    }

    public byte[] getSlotInfo(int connection)
    {
    	// Returns the live slot array of the link, not a copy, so writes through it change what
    	// the send filters see. An index past the end is reported to Main.battle and yields null;
    	// a negative index is not checked here, and elementAt throws.
    	if(connection>=this.slots.size())
    	{
    		Main.battle.reportError(null,"OutOfBoundsException in getInitRef",-1);
    		return null;
    	}
    	return(byte[])this.slots.elementAt(connection);
    }







    public boolean isServing() {
        return this.serving;
    }

    private Vector serviceRecords;

    /** Logs */
    public void log(String line) {
        // Appends an extra newline, so each entry prints followed by a blank line.
        System.out.println(line + '\n');
        SaveStore.saveError(line);
    }

    /** Notifier accepting incoming connections */
    private L2CAPConnectionNotifier notifier;

    public void readMessage(L2CAPConnection conn, int from) throws Exception {
    	try {
            byte[] messageBuffer=new byte[512];
        	// Receives one packet of at most 512 bytes and copies exactly the received count, so
        	// the stream ends where the packet does.
        	int bytes=conn.receive(messageBuffer);
        	byte[] realMessageBuffer=new byte[bytes];
        	System.arraycopy( messageBuffer, 0, realMessageBuffer, 0, bytes );
        	ByteArrayInputStream bais = new ByteArrayInputStream(realMessageBuffer);
        	DataInputStream dis = new DataInputStream(bais);
        	int messageType;

        	while (true)
        	{
        		// Each message starts with a type byte. handlePacket must read exactly that
        		// message's payload from dis, or the next pass would take a payload byte as a
        		// type.
        		messageType=dis.read();
        		// 0xFF is the padding written after the last message of a packet
        		if(messageType==-1 || messageType==255)
        			break;
            	Main.battle.handlePacket(messageType, from, dis);
        	}
        	//just to make some order...
        	dis.close();
        	bais.close();
        	bais=null;
        	dis=null;
    	} catch (Exception e) {
            throw e;
        }
    }

    public void run() {
        if (!this.serving) //Client side
        {
        	boolean errorOcurred=false;
        	try{
        		DiscoveryAgent agent = localDevice.getDiscoveryAgent();
        		// The device hides itself while it searches as a client.
        		localDevice.setDiscoverable( DiscoveryAgent.NOT_DISCOVERABLE );

        		DeviceSearchListener listener = new DeviceSearchListener();

        		// Phase 1 - discover remote devices
        		synchronized( listener )
        		{
        			// The inquiry starts while this thread holds the listener's monitor.
        			// inquiryCompleted must take the same monitor to notify, so it can't fire
        			// before wait releases it, and the wakeup can't be missed.
        			agent.startInquiry( DiscoveryAgent.LIAC, listener );

        			try
        			{
        				listener.wait();
        			}
        			catch( InterruptedException e )
        			{
        			}
        		}

        		// Phase 2 - for each device discovered, search for the game service
        		UUID uuid = new UUID( serviceUuid, false );
        		Enumeration en = listener.devices.elements();
        		// One listener collects records for every device, so results from all searched
        		// devices build up in a single list. The same monitor handoff makes each search
        		// finish before the next one starts.
        		ServiceSearchListener listener2 = new ServiceSearchListener();
        		while( en.hasMoreElements() )
        		{
        			synchronized( listener2 )
        			{
        				// Only attribute 0x0100 is requested beside the defaults; getServiceNames
        				// reads it later.
        				int[] attrs = new int[] { 0x0100 };
        				UUID[] uuidSet = new UUID[] { uuid };
        				agent.searchServices( attrs, uuidSet, (RemoteDevice) en.nextElement(), listener2 );
        				try
        				{
        					listener2.wait();
        				}
        				catch( InterruptedException e )
        				{
        				}
        			}
        		}
        		try
        		{
        			Thread.sleep( 1 );
        		}
        		catch( InterruptedException e )
        		{
        		}
        		// Stores the records even if none were found; an exception before this line leaves
        		// serviceRecords as it was.
        		this.serviceRecords = listener2.records;
        	} catch (BluetoothStateException e) {
        		errorOcurred=true;
        		log("BluetoothException: "+e.getMessage());
        	}catch(IOException e){
        		errorOcurred=true;
        		log("IOException1: "+e.getMessage() );
        	}
        	// The flag is true on error, so the caller learns the outcome of the search in both
        	// cases.
        	Main.instance.searchFinished(errorOcurred);
        }
        else { /* Server side */
        	// A second startServer call while already listening only makes the device discoverable
        	// again and reports whether that worked. It does not open another notifier.
        	if(listening)
        	{
        		try {
        			localDevice.setDiscoverable(DiscoveryAgent.LIAC);
        		} catch (BluetoothStateException e) {
        			log("BluetoothException: "+e.getMessage());
        			// serverStarted takes an error flag: true here means discoverability could not
        			// be set again.
        			Main.instance.serverStarted(true);
        			return;
        		}
        		Main.instance.serverStarted(false);
        		return;
        	}
        	else
        	{
            	boolean errorOcurred=false;
        		try {
            	    localDevice.getDiscoveryAgent();
            	    localDevice.setDiscoverable(DiscoveryAgent.LIAC);
            	    // The notifier fixes 512-byte send and receive units, matching the 512-byte
            	    // buffer in readMessage and the size limit in flushAll.
            	    notifier = (L2CAPConnectionNotifier) Connector.open("btl2cap://localhost:" +serviceUuid + ";ReceiveMTU=512;TransmitMTU=512;authenticate=true;authorize=true;encrypt=false;name="+Main.playerName+"_Game");
            	    ServiceRecord rec = localDevice.getRecord(notifier);
            	    DataElement attr = new DataElement(DataElement.U_INT_1, 0xff);
            	    rec.setAttributeValue(0x0008, attr);
            	    rec.setDeviceServiceClasses(0x0100000);
            	} catch (IOException e) {
            		errorOcurred=true;
            		log("IOException: " + e.getMessage());
            	} catch(Exception e){
            		errorOcurred=true;
            		log("Exception: " + e.getClass());
            	}

            	// Reported before the accept loop, so the caller hears the outcome while this
            	// thread goes on to block accepting links.
            	Main.instance.serverStarted(errorOcurred);
            	if(errorOcurred) return;
        		listening=true;
            	while(listening)
            	{  
                	try {
                   		// Blocks until a client connects. Each accepted link then gets a fresh
                   		// queue, a send limit of 150 and a slot record before it is published in
                   		// connections.
                   		L2CAPConnection conn = notifier.acceptAndOpen();
		        		this.outBuffers.addElement(new ByteArrayOutputStream());
		        		this.sendLimits.addElement ( new short[1] );
		        		((short[]) this.sendLimits.lastElement())[0] = 150;
		        		byte slot=0;
		        		boolean used;
		        		// first bot's player slot not yet taken by another connection
		        		for(int q=0;q<Main.playerCount;q++)
		        		{
		        			used=false;
			        		// Picks the lowest bot's player index not yet held by any connection.
			        		// If every one is taken, or there is no bot, slot stays 0.
			        		if(Main.battle.players[q].isBot)
			        		{
			        			// Take four players where players 1 and 3 are bots and one link
			        			// already holds slot 1. At q=1 the slot is marked used; q=3 is
			        			// free, so the new link gets slot 3.
			        			int size=this.slots.size();
			            		for(int j=0;j<size;j++)
			            		{
			            			if(((byte[]) this.slots.elementAt(j))[1]==q)
			            				used=true;
	
			            		}
			            		if(!used)
			            		{
			            			slot=(byte) q;
			            			break;
			            		}
			        		}
		        		}
		        		// Byte 0 starts at 0, so the filtered send methods skip this link until
		        		// something sets it to 1.
		        		this.slots.addElement(new byte[] { 0, slot, 0});
		        		// Added last, so a broadcast on another thread never meets a link whose
		        		// buffer, limit or slot is not there yet.
		        		this.connections.addElement(conn);

                    	} catch (BluetoothStateException e) {
                   			log("BluetoothException: "+e.getMessage());
                      	} catch (IOException e) {
                      		if(listening)
                      			log("IOException: "+e.getMessage());
                    	} catch(Exception e) {
                    		log("Exception: "+e.getMessage());
                    	}
            		}
            	}
        }
    }


    /** Collects discovered devices and wakes the waiting thread when the inquiry ends */
    private class DeviceSearchListener implements DiscoveryListener {
        public Vector devices = new Vector();
        public void deviceDiscovered( RemoteDevice btDevice, DeviceClass cod )
        {
            cod.getMajorDeviceClass();
            // Skips devices already reported during this inquiry.
            if( !devices.contains( btDevice ) )
                devices.addElement( btDevice );
        }
        public void serviceSearchCompleted( int transID, int respCode )
        {
        }
        public void inquiryCompleted( int discType )
        {
            // An inquiry that ends in error is logged, but the waiting thread is still woken and
            // searches whatever devices were found.
            if( discType != DiscoveryListener.INQUIRY_COMPLETED )
            {
                log("BTConnection: Error during inquiry!");
            }
            synchronized( this )
            {
                this.notify();
            }
        }
        public void servicesDiscovered(int transID, ServiceRecord[] serviceRecord ) {
        }
    }

    /** Collects found service records and wakes the waiting thread after each search */
    private class ServiceSearchListener implements DiscoveryListener {
        public Vector records = new Vector();
        public void deviceDiscovered( RemoteDevice btDevice, DeviceClass cod ) 
        {
        }
        public void inquiryCompleted( int discType )
        {
        }
        public void serviceSearchCompleted( int transID, int respCode )
        {
            if( respCode == DiscoveryListener.SERVICE_SEARCH_ERROR )
            {
                log("BTConnection: Error during service search!");
            }
            synchronized( this )
            {
                this.notify();
            }
        }
        public void servicesDiscovered(int transID, ServiceRecord[] serviceRecord )
        {
            // Only result batches holding exactly one record are kept.
            if (serviceRecord != null && serviceRecord.length==1 )
                records.addElement( serviceRecord[0] );
        }
    }

    public void startClient() {
        this.serving = false;
        (new Thread(this)).start();
    }
    /**
     * Only appends to the link's queue; nothing leaves the device until flushAll. An index without
     * a queue throws to the caller.
     */
    public void sendBytes(int to, byte[] bytes) throws Exception {
        try {
        	((ByteArrayOutputStream) this.outBuffers.elementAt(to)).write(bytes);
        	bytes=null;
        } catch (Exception e) {
            throw e;
        }
    }

    //Hi-level funcs
    public void sendToAll(int eventType, int eventParam) {
        try {
        	// Goes to every link, whatever its slot flag, as two bytes. Both values keep only
        	// their low 8 bits, so an eventParam of 300 is sent as 44.
        	int len=this.connections.size();
        	for(int i=0;i<len;i++)
        	{
                byte[] bytes=new byte[2];
        		bytes[0] = (byte) eventType;
        		bytes[1] = (byte) eventParam;
                	
                	sendBytes(i,bytes);
        	}
        } catch (Exception e) {
            Main.battle.reportError(e, " cought in Send(i,i) ", -1);
        }
    }
    public void sendIntArrays(int eventType, int[] eventParams, int[] moreEventParams) {
        try {
        	// Encodes one message as a type byte, each eventParams value as one byte and each
        	// moreEventParams value as a big-endian two-byte short. Type 5 with {1,2} and {300}
        	// gives 05 01 02 01 2C.
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	DataOutputStream dos = new DataOutputStream(baos);
        	dos.writeByte(eventType);
        	for(int i=0;i<eventParams.length;i++)
        		dos.writeByte(eventParams[i]);
        	for(int i=0;i<moreEventParams.length;i++)
        		dos.writeShort(moreEventParams[i]);
            dos.flush();
        	// The same encoded bytes go only to links whose slot byte 0 is 1.
        	int len=this.connections.size();
        	for(int i=0;i<len;i++)
        	{
        		if(this.getSlotInfo(i)[0]==1)
        			sendBytes(i,baos.toByteArray());
        	}
            dos.close();dos=null;
            baos.close();baos=null;
        } catch (Exception e) {
            Main.battle.reportError(e, " cought in Send(i,i[]) ", -1);
        }
    }
    public void sendTyped(int eventType, int eventParam, String string) {
    	try {
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	DataOutputStream dos = new DataOutputStream(baos);

        	dos.writeByte(eventType);
        	dos.writeByte(eventParam);
        	// writeUTF puts the text's two-byte encoded length first, so the receiver can read it
        	// back with readUTF.
        	dos.writeUTF(string);
        	dos.flush();
        	int len=this.connections.size();
        		for(int j=0;j<len;j++)	
        		{
               		if(this.getSlotInfo(j)[0]==1)
               		{
               			sendBytes(j,baos.toByteArray());
               		}
            	}
            	dos.close();dos=null;
            	baos.close();baos=null;
            } catch (Exception e) {
                Main.battle.reportError(e, " cought in Send(i,i,s) ", -1);
        }
    }
    /**
     * Same layout as sendIntArrays without the trailing shorts, and sent to the same flagged
     * links.
     */
    public void sendIntArray(int eventType, int[] eventParams) {
        try { 
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	DataOutputStream dos = new DataOutputStream(baos);
        	dos.writeByte(eventType);
        	for(int i=0;i<eventParams.length;i++)
        		dos.writeByte(eventParams[i]);
            dos.flush();
        	int len=this.connections.size();
        	for(int i=0;i<len;i++)
        	{
        		if(this.getSlotInfo(i)[0]==1)
        			sendBytes(i,baos.toByteArray());
        	}
            dos.close();dos=null;
            baos.close();baos=null;
        } catch (Exception e) {
            Main.battle.reportError(e, " cought in Send(i,i[]) ", -1);
        }
    }
    public void sendByte(int eventType) {
      	// Sends to every link, whatever its slot flag. A failure on one link is reported with that
      	// link's index, and the loop goes on to the next.
      	int len=this.connections.size();
       	for(int i=0;i<len;i++)
       	{
            try{
                byte[] bytes=new byte[1];
                    	bytes[0]=(byte)eventType;
                        sendBytes(i,bytes);
            } catch (Exception e) {
            	Main.battle.reportError(e, " cought in Send(i) ",i);
            }
       	}
    }
    public void sendString(int eventType, String string) {
      	int len=this.connections.size();
    	// Encodes the message again for each link and sends it to every link, whatever its slot
    	// flag.
    	for(int i=0;i<len;i++)
    	{
           	try
           	{ 
        		ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
            	dos.writeByte((byte) eventType);
            	dos.writeUTF(string );
            	dos.flush();
               	sendBytes(i,baos.toByteArray());
               	dos.close();dos=null;
               	baos.close();baos=null;
        	} catch (Exception e) {
        		Main.battle.reportError(e, " cought in Send(i,s) ",i);
        	}
    	}
    }
    public void sendBuffer(ByteArrayOutputStream baos)
    {
    	int len=this.connections.size();
    	for(int i=0;i<len;i++)
    	{
    		// Each flagged link gets the whole content of the same buffer.
    		if(this.getSlotInfo(i)[0]==1)
    			sendBufferTo(baos,i);
    	}
    	
    }
    public void sendBufferTo(ByteArrayOutputStream baos,int to)
    {
        try
        {
            if(to<this.connections.size())
            {
            	baos.flush();
                sendBytes(to,baos.toByteArray());
                // Closing a ByteArrayOutputStream has no effect, so sendBuffer can still pass the
                // same buffer to the next link.
                baos.close();baos=null;
            }
            else
            	this.log("BTConnectoin: ArrayIndexOutOfBoundsException");
        } catch (Exception e) {
            Main.battle.reportError(e, " cought in Send(baos,i) ",to);
        }
    }

    public void disconnectAll() {
    	int s=this.connections.size();
        for(int i=0;i<s;i++)
        {
        	// Each close at index 0 shifts the rest down, so closing index 0 once per link empties
        	// all four vectors.
        	this.closeConnection(0,true);
        }
    }

    public void startServer() {
        this.serving = true;
        (new Thread(this)).start();
    }

    public void stopServer() {

        // Only hides the device; the notifier and the existing links stay open.
        if (this.serving) {
        	try {
        		this.localDevice.setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        	} catch (Exception e) {
        	}
        	
        }

    }

    public void closeConnection(int to,boolean bb) {
    	try {
        	// Close errors are ignored, so the link is still removed from all four vectors.
        	try{
        	((L2CAPConnection) (this.connections.elementAt(to))).close();
        	}
        	catch(Exception e){}
            this.connections.removeElementAt(to);
            this.outBuffers.removeElementAt(to);
            this.sendLimits.removeElementAt(to);
            this.slots.removeElementAt(to);
    	} catch (Exception e) {
        		
            
        	}
        	
    }
    
    public int connectTo(int i) {
        try {
        	String connection;
        	// Builds the URL from the chosen stored record with authentication and no encryption.
        	// The MTU options are added only when that URL lacks them, to match the 512-byte
        	// buffers.
        	connection=((ServiceRecord) this.serviceRecords.elementAt(i)).getConnectionURL(ServiceRecord.AUTHENTICATE_NOENCRYPT,false);
        	if(connection.indexOf("MTU")==-1)
        		connection+=";ReceiveMTU=512;TransmitMTU=512";
            L2CAPConnection conn=(L2CAPConnection)Connector.open(connection);
        	// The vectors change only after the link opens, so a failed connect leaves them as
        	// they were; the result is 0 on success and -1 on any failure.
        	this.connections.addElement(conn);
        	
            this.outBuffers.addElement(new ByteArrayOutputStream());
            this.sendLimits.addElement ( new short[1] );
            ((short[]) this.sendLimits.lastElement())[0] = 150;
            // Client-side links start with slot byte 0 set to 1, so the filtered send methods
            // reach them at once.
            this.slots.addElement(new byte[]{1,0,0});
    		return 0;
            
        } catch (IOException e) {
        	log("IOException: "+e.getMessage());

        }catch (Exception e) {
        	log("Exception: "+e.getMessage());
        }
        
        return -1;
    }

    public void flushAll(){
    	try {
            int len=this.connections.size();
            for(int i=0;i<len;i++)
            {
            	ByteArrayOutputStream baos=(ByteArrayOutputStream)this.outBuffers.elementAt(i);
                // An empty queue sends nothing, so a link gets a packet only when something was
                // queued for it.
                if(baos.size()!=0)
                {
                	baos.flush();
                	byte[] bytes=baos.toByteArray();
                	baos.reset();
                	
                	// A queue over 512 bytes is reported and the call returns at once. That queue
                	// was already reset, so its bytes are dropped, and links after it wait for the
                	// next call.
                	if(bytes.length>512)
                	{
                		Main.battle.reportError(null,"DataSegment too large to transmit ("+bytes.length+")",i);
                		return;
                	}
                	
            		// With a limit of 150, 40 queued bytes give a 150-byte packet: data in bytes 0
            		// to 39, 0xFF at 40 and zeros after. 200 queued bytes raise the limit to 200
            		// and go unpadded, so readMessage ends that packet at end of stream, and later
            		// packets on that link are at least 200 bytes.
            		if(bytes.length>=((short[])this.sendLimits.elementAt(i))[0])
            		{
                		((short[])this.sendLimits.elementAt(i))[0]=(short)bytes.length;
                		((L2CAPConnection)this.connections.elementAt(i)).send(bytes);
            		}
            		else
            		{
            			// pad to the last packet size, 0xFF marks where the data ends
            			byte[] temp=new byte[((short[])this.sendLimits.elementAt(i))[0]];
            			System.arraycopy(bytes,0,temp,0,bytes.length);
            			// Stays inside temp, because this branch runs only when bytes.length is
            			// below the limit.
            			temp[bytes.length]=-1;
            			((L2CAPConnection)this.connections.elementAt(i)).send(temp);
            			temp=null;
            		}
                }
            }
    	} catch (Exception e) {
    		Main.battle.reportError(e, " cought in flushAll",-1);
    	}
    }
}
