/*
 * Holds one external app's configuration and launches it as a local process, with arguments filled
 * in from both peers' hosts and names. The ID constructor reads five entries under
 * "externalapps.<id>.", and writeToConfig writes the same layout back. initiate and accept join
 * the executable path with the init or accept argument string, expand %sip, %rip, %sn and %rn
 * tokens, and start the process; run then drains its output and waits for it on a separate thread.
 * Launch failures are reported to the peer through the parent AppDinglet.
 */
package welrovik.ding.dinglet;

import welrovik.ding.client.DingPrefs;
import welrovik.ding.client.Dinglet;
import welrovik.ding.client.Main;
import welrovik.ding.client.PeerVizCard;
import welrovik.ding.ui2.Alert;
import welrovik.util.Config;
import welrovik.util.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.util.Hashtable;

public class AppShortcut implements Runnable {
	public static final String MAIN_APP_PATH = "externalapps";
	
	public static final String ROOT= "externalapps";
	
	public static final String NAME= "logicalName";
	public static final String EXE_PATH="exePath";
	public static final String INIT= "init";
	public static final String ACCEPT= "accept";
	public static final String ICON= "icon";

	public static final String APP_TAG="APP";
	public static final String ID_TAG="ID";
	public static final String NAME_TAG="NAME";
	public static final String EXEC_TAG="EXEC";
	public static final String INIT_TAG="INIT";
	public static final String ACCEPT_TAG="ACCEPT";
	public static final String ICON_TAG="ICON";
	/**
	 * Token names used after % in init and accept strings; initiate and accept fill them so that
	 * sip and sn always mean the initiating side and rip and rn the accepting side.
	 */
	static final String SENDER_IP="sip";
	static final String RECIEVER_IP="rip";
	static final String SENDER_NAME="sn";
	static final String RECIEVER_NAME="rn";
	static final String SEP=".";
	
	/**
	 * Set when reading this ID's config entries threw.
	 */
	boolean bogus=false;
	Process process;
	String _logicalName;
	
	String _exePath;
	String _appID;
	String _iconName = DingPrefs.appImage();
	String _init;
	String _accept;
	String _initMsg;
	String _senderHost="[senderIP]";
	String _recipHost="[recipIP]";
	
	static Hashtable shortcuts=new Hashtable();
	static Hashtable byName=new Hashtable();
	
	/**
	 * Substitution values for _parse, filled by initiate or accept just before the launch.
	 */
	Hashtable keys = new Hashtable();
	Dinglet parent;
    public String getIconName() { return _iconName; }

	/**
	 * Stdout and stderr are drained on their own threads so the child cannot stall on a full pipe;
	 * then this thread waits for the exit and closes the child's stdin. Nothing happens when no
	 * process was started.
	 */
	public void run()
	{
		if(process!=null){
			try{
				_drain(process.getInputStream());
				_drain(process.getErrorStream());
				process.waitFor();
				process.exitValue();
				process.getOutputStream().close();
			}
			catch(Exception e){e.printStackTrace();}
		}
	}

	private static void _drain(final InputStream in)
	{
		new Thread(){
			public void run(){
				try{
					byte[] buf=new byte[1024];
					while(in.read(buf)!=-1){}
				}
				catch(IOException e){}
				finally{
					try{ in.close(); }catch(IOException e){}
				}
			}
		}.start();
	}
	
    public void setHosts(String sc, String rc){
		_senderHost=sc;
		_recipHost=rc;
	}
	
    public String appID(){
		return _appID;
	}
	
	/**
	 * Returns the first configured shortcut whose logical name equals the argument; no match or
	 * any exception gives null.
	 */
	public static AppShortcut shortcutForLogicalName(String logicalName)
    {
		String appID;
		AppShortcut ascut;
		try {
			Config conf = Config.getConfig();
			Enumeration apps = conf.list(MAIN_APP_PATH+".");
			for(; apps.hasMoreElements(); ) {
				appID = (String)apps.nextElement();
				ascut = shortcutForID(appID);
				if( ascut.logicalName().equals(logicalName) )
					return ascut;
			}
			return null;
		} catch (Exception e) {
			Debug.println(e.getMessage());
		}
		return null;
	}
	public static AppShortcut shortcutForID(String id)
    {
		return(new AppShortcut(id));
	}

	public boolean bogus(){
		return bogus;
	}
    
	/**
	 * Writes to DingPrefs' config under externalapps.<id>.<field>; a failure partway leaves the
	 * earlier entries written.
	 */
	public void writeToConfig()
	{
		Config conf = DingPrefs.getDingPrefs();
		try {
			conf.put(MAIN_APP_PATH+"."+_appID+SEP+NAME, _logicalName);
			conf.put(MAIN_APP_PATH+"."+_appID+SEP+EXE_PATH, _exePath);
			conf.put(MAIN_APP_PATH+"."+_appID+SEP+INIT, _init);
			conf.put(MAIN_APP_PATH+"."+_appID+SEP+ACCEPT,_accept);
			conf.put(MAIN_APP_PATH+"."+_appID+SEP+ICON, _iconName);
		} catch (Exception e) { }
	}
	
	public void setParent(Dinglet dinglet)
	{
		parent = dinglet;
	}
	public String toString()
	{
		return(_appID+","+_logicalName+","+_exePath+","+_init+","+_accept+","+_iconName);
	}
	
	public AppShortcut(String id,String name,String exe,String init,String accept,String iconName)
	{
		_appID=id;
		_logicalName=name;
		_exePath=exe;
		_init=init;
		_accept=accept;
		_iconName = iconName;
	}
	
	public AppShortcut()
    {
		this("","","","","","");
	}
	
	/**
	 * Entries are read in order; an exception marks the shortcut bogus and leaves the remaining
	 * fields as they were, so _iconName can keep the default app image.
	 */
	public AppShortcut(String id){
		Config conf = Config.getConfig();

		try {
			_appID = id;
			_logicalName = conf.get(MAIN_APP_PATH+"."+id+SEP+NAME);
			_exePath = conf.get(MAIN_APP_PATH+"."+id+SEP+EXE_PATH);
			_init = conf.get(MAIN_APP_PATH+"."+id+SEP+INIT);
			_accept = conf.get(MAIN_APP_PATH+"."+id+SEP+ACCEPT);
			_iconName = conf.get(MAIN_APP_PATH+"."+id+SEP+ICON);
		} catch (Exception e) {
			bogus=true;
		}
	}
	
	/**
	 * Expects five lines in this order: name, executable path, init, accept, icon; missing lines
	 * become null and errors are ignored.
	 */
	void readFromFile(String fn)
    {
		BufferedReader br=null;
		try{
			br=new BufferedReader(new FileReader(fn));
			_logicalName=br.readLine();
			_exePath=br.readLine();
			_init=br.readLine();
			_accept=br.readLine();
			_iconName = br.readLine();
		}
		catch(Exception e){}
		finally{
			if(br!=null) try{ br.close(); }catch(Exception e){}
		}
	}
	
	// replaces each %key token with its value from keys; unknown keys are dropped
	String _parse(String s)
    {
		String out="";
		// Delimiters are returned as tokens, so "-h=%rip" becomes "-h=", "%", "rip", giving "-h="
		// followed by the rip value.
		StringTokenizer st=new StringTokenizer(s,"% \t",true);
		while(st.hasMoreElements()){
			String tok=(String) st.nextElement();
			if(!tok.equals("%"))
				out+=tok;
			else{
				String key=(String) st.nextElement();
				String v=(String) keys.get(key);
				if(v!=null){
					out+=v;
				}
			}
		}
		return(out);
	}

	// splits a command line into arguments, then expands %key tokens within each argument
	private String[] _commandLine(String s)
	{
		// Splitting on whitespace happens before expansion, so a substituted value containing
		// spaces stays one argument, and an argument that expands to empty, such as a lone unknown
		// %key, is dropped. Example: exe "app" with init "-peer %rn" gives {"app", "-peer",
		// <receiver name>}.
		StringTokenizer st=new StringTokenizer(s);
		Vector args=new Vector();
		while(st.hasMoreTokens()){
			String arg=_parse(st.nextToken());
			if(arg.length()>0)
				args.addElement(arg);
		}
		String[] cmd=new String[args.size()];
		args.copyInto(cmd);
		return(cmd);
	}
    
	public String logicalName()
	{
		return(_logicalName);
	}
	/**
	 * Sender-side launch: the local host and name fill sip and sn, the peer's fill rip and rn,
	 * with each host taken from that card's "pcp" URL. setParent must have been given an
	 * AppDinglet, because the failure path casts parent to send "exec error".
	 */
	public void	initiate(PeerVizCard pvc)
	{
		try{
			String myAddress=Main.getMain().hostedVizCard().stringFor("pcp");
			URL pcpurl = new URL(myAddress);
			keys.put(SENDER_IP,pcpurl.getHost());

			pcpurl = new URL((pvc.stringFor("pcp")));
			keys.put(RECIEVER_IP,pcpurl.getHost());

			keys.put(SENDER_NAME,Main.getMain().hostedVizCard().getLocalName());
			keys.put(RECIEVER_NAME,pvc.getLocalName());

			process=Runtime.getRuntime().exec(_commandLine(_exePath+" "+_init));
			Thread t=new Thread(this);
			t.start();
		}
		catch(Exception e){
			e.printStackTrace();
			((AppDinglet)parent).doExecError();
			Alert.notify("Couldn't execute "+_logicalName+".\nApps preferences settings may be wrong.");
		}
	}
	/**
	 * Same as initiate with the roles swapped, so both machines get the same sender and receiver
	 * values; the accept arguments are used instead of init.
	 */
	public void	accept(PeerVizCard pvc)
	{
		try{
			String myAddress=Main.getMain().hostedVizCard().stringFor("pcp");
			URL pcpurl = new URL(myAddress);
			keys.put(RECIEVER_IP,pcpurl.getHost());

			pcpurl=new URL((pvc.stringFor("pcp")));
			keys.put(SENDER_IP,pcpurl.getHost());

			keys.put(RECIEVER_NAME,Main.getMain().hostedVizCard().getLocalName());
			keys.put(SENDER_NAME,pvc.getLocalName());

			process=Runtime.getRuntime().exec(_commandLine(_exePath+" "+_accept));
			Thread t=new Thread(this);
			t.start();
		}
		catch(Exception e){
			System.out.println(e);
			((AppDinglet)parent).doExecError();			
			Alert.notify("Couldn't execute "+_logicalName+".\nApps preferences settings may be wrong.");
		}
	}
}
