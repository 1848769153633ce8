package welrovik.util;

import com.objectspace.jgl.Queue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Date;

/**
 * Runs on its own thread and takes log records from a queue, so callers of log() never wait on
 * file or terminal output.
 */
public class LoggerService implements Runnable {

    public final static String LOG_SUFFIX = ".log";
    public final static String TMP_SUFFIX = ".tmp";

    public final static String LOG_DIR_KEY = "dir";
    public final static String LOG_TERM_KEY = "term";
    public final static String LOG_ACTION_KEY = "action";
    public final static String LOG_CRITTYPE_KEY = "crittype";
    public final static String LOG_CRITVALUE_KEY = "critvalue";
    public final static String LOG_TIMESTAMP_KEY = "timestamp";

    public final static String ACTION_NONE = "none";
    public final static String ACTION_TRIM = "trim";
    public final static String ACTION_STIR = "stir";
    public final static String CRIT_SIZE = "size";
    public final static String CRIT_TIME = "time";
    public final static String TERM_NONE = "none";
    public final static String TERM_OUT = "out";
    public final static String TERM_ERR = "err";
    public final static String TIMESTAMP_NO = "no";
    public final static String TIMESTAMP_FALSE = "false";

    public final static byte CRIT_NONE_CONST = 0;
    public final static byte CRIT_SIZE_CONST = 1;
    public final static byte CRIT_TIME_CONST = 2;
    public final static byte OUTPUT_NONE = 0;
    public final static byte OUTPUT_TERM = 1;
    public final static byte OUTPUT_FILE = 2;

    private static ThreadFactory _threadFactory = null;

    private String _name;

    /**
     *  level of output specifier: term, file, none
     *
     **/
    private int _outputType;
    private PrintStream _stream;
    private String _action;
    private boolean _timeStamp;
    private int _critType;		/*  identifier for criterion type, 
									either none, size, or time */
    private int _criterion;		/*  size in KB or time interval */
    private Pfile _file;
    private String _logDir;		/*  if output type == file, where to
									find log file */
    private String _logFilePath;
    private Queue _queue;
    private boolean _running;
    private long _nextManageTime;


    /**
     * Reads its settings from logger/services/<name> in Config. Output goes to a terminal stream,
     * to a file, or nowhere.
     */
    LoggerService(String name, String baseDir) 
		throws MalformedConfigDataException,
		FilerException, IOException{
		_name = name;
		_queue = new Queue();
		_running = true;
		String cfgBasePath = Logger.CONFIG_ROOT + Config.SEPARATOR + Logger.CONFIG_SVCS +
			Config.SEPARATOR + name;
		parseConfig(cfgBasePath, baseDir);
		if(_outputType == OUTPUT_NONE){
			_stream = null;
		}else if(_outputType == OUTPUT_FILE){
			// An existing log is moved aside, then copied line by line into a freshly created
			// file, so earlier records are kept. The temporary copy is removed afterwards.
			if(Filer.exists(_logFilePath)){
				String tmpName = _logDir + _name + TMP_SUFFIX;
				Pfile tmpFile = Filer.move(_logFilePath, tmpName, false);
				_file = Filer.create(_logFilePath, false);
				DataInputStream input = 
					new DataInputStream(tmpFile.getInputStream());
				_stream = new PrintStream(_file.getOutputStream());
				String line = input.readLine();
				while(line != null){
					_stream.println(line);
					line = input.readLine();
				}
				tmpFile.getInputStream().close();
				Filer.remove(tmpName);
			}else{
				_file = Filer.create(_logFilePath, true);
			} // end of if-else
			// Only the branch without an earlier log reaches here with no stream yet.
			if(_stream == null){
				_stream = new PrintStream(_file.getOutputStream());
			} // end of if ()
		}else if(_outputType == OUTPUT_TERM){
			if(TERM_ERR.equals(_logDir)){
				_stream = System.err;
			}else if(TERM_OUT.equals(_logDir)){
				_stream = System.out;
			}else{
									/*  Don't know this logging type */
				_outputType = OUTPUT_NONE;
				_stream = null;
			} // end of if-else
		} // end of if-else

		if(_running){
			Thread loggerThrd;
			if(_threadFactory == null){
				loggerThrd = new Thread(this);
			}else{
				loggerThrd = _threadFactory.newThread(this);
			} // end of if-else
			// One below the creating thread's priority, so logging yields to the threads that
			// produce records.
			loggerThrd.setPriority(loggerThrd.getPriority() - 1);
			loggerThrd.setName(_name+" logger service");
			loggerThrd.start();
		} // end of if ()
    }

    /**
     *  Sets the factory used to create logger threads; null means
     *  plain threads.
     */
    public static void setThreadFactory(ThreadFactory threadFactory){
		_threadFactory = threadFactory;
    }

    /**
     * A "term" entry takes precedence over "dir". A term value other than err or out leaves output
     * off.
     */
    private void parseConfig(String cfgBasePath, String sysBase) 
		throws MalformedConfigDataException{
		String data;
		_outputType = OUTPUT_NONE;
		_logDir = null;
		_logFilePath = null;
		try{
			data = Config.getConfig().get(cfgBasePath+
										  Config.SEPARATOR+
										  LOG_TERM_KEY);
		}catch(ConfigBadPathException e){
			data = null;
		}// end of catch
		if (data != null){
			_logDir = data;
			if(TERM_ERR.equals(_logDir) || TERM_OUT.equals(_logDir)){
				_outputType = OUTPUT_TERM;
			}else{
				_logDir = TERM_NONE;
			}// end of else
		}else{
			try{
				data = Config.getConfig().get(cfgBasePath+
											  Config.SEPARATOR+
											  LOG_DIR_KEY);
			}catch(ConfigBadPathException e){
				data = null;
			}// end of catch
			if (data != null){
				_outputType = OUTPUT_FILE;
									/*  the default base directory to 
										store log files */
				_logDir = sysBase + data;
				// For example, base "/base/", dir "logs" and name "net" give "/base/logs/net.log".
				if(!(_logDir.endsWith("/")) && !(_name.startsWith("/"))){
					_logDir = _logDir + "/";
				}// end of if ()
				_logFilePath = _logDir + _name + LOG_SUFFIX;
			}// end of if ()
		}// end of if-else
		_action = ACTION_NONE;
		try{
			data = Config.getConfig().get(cfgBasePath+
										  Config.SEPARATOR+
										  LOG_ACTION_KEY);
		}catch (ConfigBadPathException e){
			data = null;
		}// end of try-catch
		if(data != null){
			_action = data;
		}// end of if ()
		_critType = CRIT_NONE_CONST;
		// With no action the criterion is never read and stays none.
		if(!(ACTION_NONE.equals(_action))){
			try{
				data = Config.getConfig().get(cfgBasePath+ 
											  Config.SEPARATOR+
											  LOG_CRITTYPE_KEY);
			}catch(ConfigBadPathException e){
				data = null;
			}// end of try-catch
			// An unrecognised criterion type leaves it none, so manageFile never acts.
			if(data != null){
				if(CRIT_SIZE.equals(data)){
					_critType = CRIT_SIZE_CONST;
				}else if(CRIT_TIME.equals(data)){
					_critType = CRIT_TIME_CONST;
				}// end of if ()
			}// end of if ()
		}// end of if ()

		_criterion = 0;
		if(_critType != CRIT_NONE_CONST){
			try{
				data = Config.getConfig().get(cfgBasePath+
											  Config.SEPARATOR+
											  LOG_CRITVALUE_KEY);
			}catch (ConfigBadPathException e){
				data = null;
			}// end of try-catch
			if(data != null){
				try{
					// A value that is not an integer rejects the whole configuration for this
					// service.
					_criterion = Integer.parseInt(data);
				}catch (NumberFormatException e){
					throw new MalformedConfigDataException(_name);
				}// end of try-catch
			}// end of if ()
		} // end of if ()
		
		_timeStamp = true;
		try{
			data = Config.getConfig().get(cfgBasePath+
										  Config.SEPARATOR+
										  LOG_TIMESTAMP_KEY);
		}catch (ConfigBadPathException e){
			data = null;
		}// end of try-catch
		// Time stamps are on unless the value is exactly "no" or "false".
		if(data != null){
			if(TIMESTAMP_NO.equals(data) || 
			   TIMESTAMP_FALSE.equals(data)){
				_timeStamp = false;
			}// end of if ()
		}// end of if ()
    }

    /**
     *  This check the size of the file, if necessary, and when
	 * appropriate, stirs or trims it.
     *
     **/
    protected void manageFile(){
		boolean doAction = false;
		// Terminal output, no output, or a file dropped after a failure all leave _file null, so
		// nothing is managed.
		if(_file == null || ACTION_NONE.equals(_action)){
			return;
		} // end of if ()
		long fileLen = -1;
		fileLen = _file.length();
		if(_critType == CRIT_SIZE_CONST){
			// The criterion counts units of 1024 bytes. For example, 100 means act once the file
			// passes 102400 bytes.
			if(fileLen > (_criterion*1024)){
				doAction = true;
			}else{
				doAction = false;
			} // end of if-else
		}else if (_critType == CRIT_TIME_CONST){
			// _nextManageTime starts at 0, so the first check under a time criterion always acts.
			if(_nextManageTime < System.currentTimeMillis()){
				doAction = true;
			}else{
				doAction = false;
			} // end of if-else
		} // end of else-if
		if(doAction){
			if(ACTION_STIR.equals(_action)){
				stir();
			}else if(ACTION_TRIM.equals(_action)){
				trim(_critType == CRIT_TIME_CONST);
			} // end of else-if
			// For example, a criterion of 10 schedules the next action 60000 ms ahead.
			if(_critType == CRIT_TIME_CONST){
				_nextManageTime = System.currentTimeMillis() + 
					(_criterion * 6000);
			} // end of if ()
		} // end of if ()
    }
    /**
     * Moves the current log file aside under a date-stamped name and
     * starts a new one.  Falls back to stdout on failure.
     */
    protected void stir(){
		String oldFileName;
		Exception exception = null;
		if(_file == null){
			return;
		} // end of if ()

		// run() writes to the file while holding this lock, so no record is written while the file
		// is swapped.
		synchronized(this){
			String fileName = _makeDateString();
			oldFileName = new StringBuffer(_logDir).append(fileName).
				append('.').append(_name).toString();
			// Each new name is checked until a free one is found. For example, "<date>.net"
			// becomes "<date>.1.net", then "<date>.2.net".
			if(Filer.exists(oldFileName)){
				int i = 1;
				do{
					oldFileName = (new StringBuffer(_logDir).
								   append(fileName).append('.').
								   append(i).append('.').
								   append(_name).toString());
					++i;
				} while(Filer.exists(oldFileName));
			} // end of if ()
			// The stream is closed before the move, so buffered records reach the old file.
			_stream.close();
			try{
				Filer.move(_logFilePath, oldFileName, false);
				_file = Filer.create(_logFilePath, true);
				if(_file != null){
					_stream = new PrintStream(_file.getOutputStream());
				}else{
					exception = new FileNotFoundException(_logFilePath);
				} // end of if-else
			}catch (IOException e){
				exception = e;
			}catch (FilerException e){
				exception = e;
			} // end of try-catch
		}// end of synchronized
		// After a failure _file is null, so later manageFile calls do nothing and records go to
		// stdout.
		if(exception != null){
			_stream = System.out;
			_file = null;
			System.err.println("### LoggerService: Failed to open new log file" +
							   " after a stir, will write to stdout."); 
			System.err.println("### LoggerService: Exception:" + 
							   exception.getClass().getName() + " : " +
							   exception.getMessage());
		} // end of if ()
    }

    /**
     * Uses the locale's default date format, so the name varies by locale.
     */
    private String _makeDateString(){
		Date now = new Date();
		DateFormat format = DateFormat.getDateInstance();
		StringBuffer writeTo = new StringBuffer();
		FieldPosition pos = new FieldPosition(DateFormat.YEAR_FIELD);
		format.format(now, writeTo, pos);
		return writeTo.toString();
    }

    /**
     * Recreates the log file keeping only its first half of the
     * configured size, cut at the end of a line.  Falls back to stdout
     * on failure.
     */
    protected void trim(boolean byLine){
    	Exception exception = null;
		if(_file == null){
			return;
		} // end of if ()
		// Copies the first (_criterion/2)*1024 bytes of the old file. For example, a criterion of
		// 5 keeps 2048 bytes, then reads on to the next newline so no line is cut.
		synchronized(this){
			try{
				PrintStream oldStream = _stream;
				String tmpName = _logDir + _name + TMP_SUFFIX;
				long amount = (_criterion/2) * 1024;
				Pfile tmpFile = Filer.move(_logFilePath, tmpName, false);
				_file = Filer.create(_logFilePath, true);
				if(_file != null){
					_stream = new PrintStream(_file.getOutputStream());
					InputStream tmpStream = tmpFile.getInputStream();
					int i = 0;
					while(i < amount){
						int b = tmpStream.read();
						if(b == -1){
							break;
						} // end of if ()
						_stream.write(b);
						i++;
					} // end of while ()
					int ch = 0;
					while((ch = tmpStream.read()) != 0x0a && ch != -1){
						_stream.write(ch);
					} // end of while ()
					// A newline is always written, even when the old file ended earlier.
					_stream.write(0x0a);
					tmpStream.close();
					oldStream.close();
					Filer.remove(tmpName);
				}else{
					_file = null;
					_stream = System.out;						
					System.err.println("### LoggerService: Couldn't recreate log file during trim operation." +
									   "  Will use stdout.");
				} // end of if ()
			}catch(FilerException e){
				exception = e;
			}catch(IOException e){
				exception = e;
			} // end of try-catch
		}// end of synchronized
		if(exception != null){
			_file = null;
			_stream = System.out;						
			System.err.println("### LoggerService: Couldn't recreate log file during trim operation." +
							   "  Will use stdout.");
		} // end of if ()

    }
    /**
     * Clears _running and wakes run(), which leaves its loop after the current pass.
     */
    public void stopService(){
		if(_stream != null){
			_stream.flush();
		} // end of if ()
		_running = false;
		synchronized(this){
			this.notify();
		}// end of synchronized block
    }

    /**
     * The record is queued under the queue lock. The notify then needs this lock, so it waits
     * until run() is waiting.
     */
    public void log(String theMessage){
		synchronized(_queue){
			if(_timeStamp){
				_queue.push("["+ (new Date()).toString()+"] " + 
							theMessage);//timestamp
			}else{
				_queue.push(theMessage); // don't append time stamp
			} // end of if-else
		}
		synchronized(this){
			this.notify();
		}// end of synchronized block
    }
		
	/**
	 * The class name, message and stack trace are logged as a single record.
	 */
	public void logException(Throwable e){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		ps.println("Exception: "+e.getClass().getName()+
					   "\nmessage: "+e.getMessage());
		e.printStackTrace(ps);
		log(baos.toString());
	}

		/**
		 * run() holds the lock on this except while waiting, so log() can only notify when run()
		 * is waiting.
		 */
		public synchronized void run(){
			Object logRec = null;
			while(_running || ! _queue.isEmpty()){
				while(! _queue.isEmpty()){		/* process log record */
					synchronized(_queue){
						logRec = _queue.pop();
					}
					if(_stream != null){
						// Terminal lines are prefixed with "@<name> " to tell services apart on a
						// shared stream.
						if(_outputType == OUTPUT_TERM){
							_stream.
								println("@" + _name +
										" " + (String)logRec); 
						}else if (_outputType == OUTPUT_FILE){
							synchronized(this){
								_stream.println((String)logRec);
							}
						} // end of else-if
					} // end of if ()
				}
				// Rotation is checked after each drained batch, not on a timer.
				manageFile();
				try{	/* wait for next record */
				     	if(_running){
				     		this.wait(); /* until notify is called */
				     	} // end of if ()
				}catch (InterruptedException e){
				} // end of try-catch
			}// end of while ()
			if(_stream != null && _stream != System.out && _stream != System.err){
				_stream.close();
			} // end of if ()
		}


} // LoggerService
