package com.renrevia.prep.stellent;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentStoreException;
import com.renrevia.content.DataComponent;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentType;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.RuleService;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.log.Log;
import com.renrevia.prep.Converter;
import com.renrevia.prep.ConverterException;
import com.renrevia.prep.IPrepConstants;
import com.renrevia.prep.PrepLogEvents;
import com.renrevia.prep.pdf.AbstractConverter;
import com.renrevia.util.MutableBoolean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class StellentConverter extends AbstractConverter {

	protected static Pattern VALID_IPV4_PATTERN = null;
	protected final static String ipv4Pattern = "(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])";

	protected final static int SUCCESS = 0;
	protected final static int NO_DATA = 10;
	protected final static int UNEXPECTED_ERROR = 9998;
	protected final static int TIMEOUT_DATA = 9999;

	// protocol markers exchanged with the Stellent server
	protected final static String START = "__START__";
	protected final static String END = "__END__";
	protected final static String SHUTDOWN = "__SHUTDOWN__";
	protected final static String STATUS = "STATUS:";

	protected final static String FLAG_PORT = "SERVERPORT:";
	protected final static String FLAG_KEY = "KEY:";
	protected final static String FLAG_END = ".";

	protected final static String PDF_TIMEOUT_NOT_ALLOWED = "pdf timeout not allowed";

	protected final static String UNIX_PROCESS = "java.lang.UNIXProcess";
	protected final static String PROCESS_ID = "pid";

	protected List cmd;

	protected int socketMaxLength = 32768;

	protected String host;
	protected int port;
	protected String key;

	protected ServerThread serverThread;
	protected TimeOutThread timeoutThread = null;
	private double factor = 3.35;
	private long contingency = 60000;		//in milli seconds - 1 minute
	private MutableBoolean timeoutLock = new MutableBoolean(true);
	private boolean timeExceptionsInitialized = false;
	private AliasList timeExceptions = null;
	private boolean disableTimeout = false;

	private boolean stellentServerHasExited = false;

	static {
        new String("$Id: StellentConverter.java 61017 2014-05-15 13:00:08Z dev@mail.example $"); //$NON-NLS-1$
        try {
			VALID_IPV4_PATTERN = Pattern.compile(ipv4Pattern, Pattern.CASE_INSENSITIVE);
		} catch (PatternSyntaxException e) {
			Log log = Execution.context().log();
			log.event(LOG_ERROR,"PREP_EXCEPTION", e);			
		}

	}

	/*
	 * @see com.renrevia.prep.Converter#chain(com.renrevia.prep.DocumentContent, java.io.File)
	 */
	public File chain(Document d, File infile,DocumentType type) throws ConverterException {
		File outfile = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;
		int serverCode;
		Log log = Execution.context().log();

		returnType = returnsUsingLookup(d.getDocType());

		assureServer();

		try {
			fis = new FileInputStream(infile);
			log.event(4, "PREP_TEMP_INPUTFILE",
					new Object[] { name, infile });
			outfile = getTempOutputFile(d, returnType);
			if (outfile.exists())
				outfile.delete();
			fos = new FileOutputStream(outfile);
			log.event(4, "PREP_TEMP_OUTPUTFILE",
					new Object[] { name, outfile });
			try {
				serverCode = convert(d, host, port, key, fis, fos);
			} catch (ConverterException e) {
				// there was no data to convert or some unknown error occurred
				serverCode = NO_DATA;
			}
			// NO_DATA covers both a server report and any ConverterException from convert, so a
			// partial output file is never returned.
			if (serverCode == NO_DATA) {
				outfile.delete();
				outfile = null;
			}
			// On any failure the server is shut down and both streams are closed before the output
			// file is deleted and a fallback is tried. The next call to assureServer starts a new
			// server.
			if (serverCode != SUCCESS) {
				// shut the server down; it is started again on the next conversion
				shutdownServer(); // no server running at this point
				if (fis != null) {
					try {
						fis.close();
						fis = null;
					} catch (IOException ex1) { /* keep going */
					}
				}
				if (fos != null) {
					try {
						fos.close();
						fos = null;
					} catch (IOException ex1) { /* keep going */
					}
				}
				// IF the doc is a pdf and the Stellent Converter failed then we
				// will use the secondary converter
				if (outfile != null) {
					outfile.delete();
				}
				outfile = null;
				// Only PDFs fall back to the secondary converter. It must exist and be of a
				// different class, or this would recurse. returnType is switched to match its
				// output.
				if (d.getDocType().equals(DocumentType.PDF)) {
					Converter secondaryConverter = getSecondaryConverter();
					// if we don't have a secondary converter or it is us, we
					// just bail out
					if (secondaryConverter == null) {
						throw new ConverterException("PREP_STELLENT_PROCESS_FAILURE", new String[] { name });
					} else if (secondaryConverter.getClass().equals(getClass())) {
						throw new ConverterException("PREP_STELLENT_PROCESS_FAILURE", new String[] { name });
					}
					String errText = "Stellent failed! Will use PDFBox as secondary converter";
					log.event(LOG_FATAL,"STELLENT_FAILED_USING_PDFBOX", new Object[] { errText });
					outfile = secondaryConverter.convert(d);
					returnType = secondaryConverter.returns(d.getDocType());
				} else {
					throw new ConverterException("PREP_STELLENT_PROCESS_FAILURE", new String[] { name });
				}
			}
		} catch (FileNotFoundException fnf) {
			throw new ConverterException(fnf);
		} catch (IOException ioe) {
			throw new ConverterException(ioe);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ioe) {/* so what */
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException ioe) {/* so what */
				}
			}
		}

		return outfile;
	}

	protected void assureServer() throws ConverterException {
		// Locking on this serializes server startup, so two callers never each start a server
		// process.
		synchronized (this) { // this would happen during runtime, if preproc
			// and converter are in same process

			checkStellentTmpDir();

			// cmd is only set by config. Without it, no server can be started.
			if (cmd == null) {
				throw new ConverterException("PREP_CONVERTER_NOT_CONFIGURED",
						new String[] { name });
			} else if (serverThread == null || !serverThread.isAlive()) {
				try {
					startServer();
				} catch (IOException ioe) {
					throw new ConverterException(ioe);
				} finally {
					Execution
							.context()
							.log()
							.event(
									LOG_EVENT,
									"PREP_SERVER_STARTUP",
									new Object[] { name, host,
											new Integer(port) });
				}
			}
		}
	}

	/*
	 * @see com.renrevia.prep.Converter#convert(com.renrevia.prep.DocumentContent)
	 */
	public File convert(Document src) throws ConverterException {
		File outfile = null;
		BufferedOutputStream bos = null;
		InputStream raw = null;
		int serverCode;
		Log log = Execution.context().log();

		returnType = returnsUsingLookup(src.getDocType());

		assureServer();

		try {
			raw = src.getInputStream(DataComponent.RAW);
			// A document without raw content fails at once, before any output file is created.
			if (raw == null) {
				throw new ConverterException(
						"PREP_DOC_NULL_INPUTSTREAM",
						new Object[] { name, src.getUUID(), DataComponent.RAW });
			}
			outfile = getTempOutputFile(src, returnType);

			if (outfile.exists())
				outfile.delete();
			log.event(4, "PREP_TEMP_OUTPUTFILE", new Object[] { name, outfile });
			bos = new BufferedOutputStream(new FileOutputStream(outfile));
			try {
				serverCode = convert(src, host, port, key, raw, bos);
			} catch (ConverterException e) {
				// there was no data to convert or some unknown error occurred
				serverCode = NO_DATA;
			}
			if (serverCode == NO_DATA) {
				outfile.delete();
				outfile = null;
			}

			// Same failure handling as chain: shut down, close streams, delete the output, then
			// fall back for PDFs only.
			if (serverCode != SUCCESS) {
				// shut the server down; it is started again on the next conversion
				shutdownServer(); // no server running at this point
				if (raw != null) {
					try {
						raw.close();
						raw = null;
					} catch (IOException ex1) { /* keep going */
					}
				}
				if (bos != null) {
					try {
						bos.close();
						bos = null;
					} catch (IOException ex3) { /* keep going */
					}
				}
				// IF the doc is a pdf and the Stellent Converter failed then we
				// will use the secondary converter
				if (outfile != null) {
					outfile.delete();
				}
				outfile = null;
				if (src.getDocType().equals(DocumentType.PDF)) {
					Converter secondaryConverter = getSecondaryConverter();
					// if we don't have a secondary converter or it is us, we
					// just bail out
					if (secondaryConverter == null) {
						throw new ConverterException("PREP_STELLENT_PROCESS_FAILURE", new String[] { name });
					} else if (secondaryConverter.getClass().equals(getClass()))
					{
						throw new ConverterException("PREP_STELLENT_PROCESS_FAILURE", new String[] { name });
                    }
					String errText = "Stellent failed! Will use PDFBox as secondary converter";
					log.event(LOG_FATAL, "STELLENT_FAILED_USING_PDFBOX", new Object[] { errText });
					outfile = secondaryConverter.convert(src);
					returnType = secondaryConverter.returns(src.getDocType());
				} else {
					throw new ConverterException("PREP_STELLENT_PROCESS_FAILURE", new String[] { name });
				}
			}
		} catch (FileNotFoundException e) {
			throw new ConverterException(e);
		} catch (IOException e) {
			throw new ConverterException(e);		
		} catch (ContentStoreException e) {
			throw new ConverterException(e);			
		} finally {
			if (raw != null) {
				try {
					raw.close();
				} catch (IOException ioe) {/* so what */
				}
			}
			if (bos != null) {
				try {
					bos.close();
				} catch (IOException ioe) {/* so what */
				}
			}
		}

		return outfile;
	}

	/**
	 * Makes sure the tmp dir "oittmp" used by the Stellent Server exists.
	 */
	private void checkStellentTmpDir() {
		// oittmp is relative to the working directory and is created if it is missing. mkdir
		// failures are ignored.
		File tmpDirFile = new File("oittmp");
		if (tmpDirFile.exists() && tmpDirFile.isDirectory()) {
			return;
		} else {
			tmpDirFile.mkdir();
		}
	}

	/**
	 * Clean up the tmp dir.
	 */
	private void cleanStellentTmpDir() {
		File tmpDirFile = new File("oittmp");
		if (tmpDirFile.exists() && tmpDirFile.isDirectory()) {
			// Only plain files are removed. Subdirectories and their contents are left in place.
			FileFilter fileFilter = new FileFilter() {
				public boolean accept(final File file) {
					final boolean isDir = file.isDirectory();
					return !isDir;
				}
			};
			File[] files = tmpDirFile.listFiles(fileFilter);
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					File tmpFile = files[i];
					tmpFile.delete();
				}
			}
			return;
		}
	}

	protected int convert(Document src, String host, int port, String key,
			InputStream raw, OutputStream result) throws ConverterException {
		int rc = -1;
		int length = -1;
		byte[] content = null;
		Socket client = null;
		OutputStream os = null;
		InputStream is = null;
		FileInputStream fis = null;
		String data;
		long timeout = -1;
		Log log = Execution.context().log();

		// documents listed in the timeout exceptions alias list are not timed
		AliasList exceptions = getTimeoutExceptions();
		if (exceptions != null) {
			String timeOutAllowed = exceptions.getWordAlias(src.getDisplayURL());
			if (timeOutAllowed == null) {
				timeOutAllowed = exceptions.getWordAlias(src.getFetchURL());
			}
			if (timeOutAllowed == null
					|| timeOutAllowed.trim().length() == 0) {
				disableTimeout = false;
				timeout = assureTimeOutServer(src);
			} else {
				disableTimeout = true;
			}
		} else {
			disableTimeout = false;
			timeout = assureTimeOutServer(src);
		}

		try {
			log
					.event(LOG_EVENT, "PREP_CONNECT_TO_SERVER",
							new Object[] { host, new Integer(port) });
			// generally it takes a few milliseconds between first Socket open and success
			// connect.
			// Make sure that the server is ready.
			int retryCount = 5;
			try {
				while (!this.serverThread.isStellentServerReady()
						&& (--retryCount) > 0) {

					Thread.sleep(500);
				}
			} catch (InterruptedException e) {
				// Server should have been initiated already by "assureServer".
			}

			// up to four connection attempts, 500ms apart
			try {
				// The pre-decrement makes this four attempts, not five. With 500 ms between them,
				// the wait is at most about two seconds before giving up with client still null.
				int connectRetries = 5;
				while ((--connectRetries) > 0) {
					try {
						client = new Socket(host, port);
					} catch (ConnectException e) {
						// server not accepting connections yet, retry
					}
					if (client != null) {
						break;
					}
					Thread.sleep(500);
				}
			} catch (InterruptedException e) {

			}

			// communication with stellent server begins...

			if (client != null) { // connection successful
				// The exchange runs in this order, each step waiting for a reply: key, START, the
				// content length, the raw bytes, END, then the status line. On success it
				// continues with the echoed status code, the exported file path, and the closing
				// END.
				os = new BufferedOutputStream(client.getOutputStream());
				sendMessage(os, key);
				printClientMessage("Attempting to read KEY");
				is = new BufferedInputStream(client.getInputStream());
				data = readMessage(is); // wait for the key to be sent
				// A reply that differs from our key means another process answered on this port.
				// No document data is sent, and rc stays -1.
				if (key.equals(data)) {
					printClientMessage("found our server");
					sendMessage(os, START);
					data = readMessage(is); // wait for the start to be sent
					// The whole document is buffered in memory so that its length can be sent
					// before the bytes.
					content = read(raw);
					sendMessage(os, String.valueOf(content.length));
					data = readMessage(is); // wait for go ahead to be sent
					sendDocData(os, content);
					sendMessage(os, END);

					printClientMessage("Reading from Stellent Server...");
					// wait for the status line or any exception from the server
					try {
						// Any lines the server sends before the status are skipped. A null from
						// readMessage means the stream ended, or a read returned no bytes, before
						// any status arrived.
						do {
							data = readMessage(is);
						} while (data != null && !data.startsWith(STATUS)); // wait for status

						if (data == null) {
							printServerMessage("Stellent Server returned no Status for document!");
							data = STATUS + " " + UNEXPECTED_ERROR;
							PrepLogEvents.recordPreprocessDocumentFailedWithException(
									src.getCollection().getName(),
									src.getDocId(), src.getFetchURL(),
									new ConverterException("No status returned from Stellent"));
						}
					} catch (Throwable t) {
						if (timeoutThread != null && timeoutThread.hasTimedOut()) {
							printServerMessage("Stellent server has timed out!\n\n *** NOTE: If the timeout is due to large PDF documents, " +
									"add the URL of the documents to an Alias List named '" +
									PDF_TIMEOUT_NOT_ALLOWED + "', with a value of 'true'!\n\n");
							data = STATUS + " " + TIMEOUT_DATA;
							PrepLogEvents.recordPreprocessDocumentTimeout(
									src.getCollection().getName(),
									src.getDocId(), src.getFetchURL(),
									timeout);
						} else {
							printServerMessage("Stellent Server terminated unexpectedly!");
							data = STATUS + " " + UNEXPECTED_ERROR;
							PrepLogEvents.recordPreprocessDocumentFailedWithException(
									src.getCollection().getName(),
									src.getDocId(), src.getFetchURL(), t);
						}
						// kill current Stellent Server at any exception.
						destroyStellent();
					}

					rc = getStatus(data);
					printClientMessage("The Stellent Server returned status code " + rc);

					if (rc != SUCCESS) {
						printServerMessage("Stellent Server terminated due to an error while converting document!");
						// A non-zero status is taken to mean the server process has stopped. This
						// flag makes shutdownServer skip its socket handshake.
						this.stellentServerHasExited = true;
					} else {
						// The timer is only stopped once the status is in. The file transfer after
						// this point is therefore not timed.
						if (!this.disableTimeout
								&& timeoutThread != null
								&& timeoutThread.isAlive()) {
							timeoutThread.interrupt();
						}
						try {
							sendMessage(os, String.valueOf(rc));
						} catch (IOException e) {
							// something we can't tell so just let it go
						}

						// Read the exported / converted file path from Stellent Server.
						String filePath = readMessage(is);
						File exportedFile = new File(filePath);
						if (exportedFile.isFile()) {
							fis = new FileInputStream(exportedFile);
							readDocData(fis, result);
						} else {
							log.event(LOG_ERROR, "ConvertException", new ConverterException("COULD_NOT_FIND_EXPORTED_DATA_FILE"));
						}
						// we tell the server to proceed with deleting the
						// converted file
						sendMessage(os, filePath);

						// we wait for the end message be sent
						data = readMessage(is);

						if (!END.equals(data)) {
							printClientMessage("Did not receive end message from server");
						}
					}
				} else {
					printClientMessage(key + " != " + data);
					log.event(LOG_ERROR, "ConvertException",
							new ConverterException("KEY_NOT_EQUAL"));
				}
			} else {
				printClientMessage("Failed to connect to Stellent Server");
				log.event(LOG_ERROR, "ConvertException",
						new ConverterException("COULD_NOT_CONNECT_TO_STELLENT"));
			}

		} catch (IOException t) { // handle any communications issues as unexpected server error
			if (timeoutThread != null && timeoutThread.hasTimedOut()) {
				printServerMessage("Stellent Server has timed out!");
				rc = TIMEOUT_DATA;
				PrepLogEvents.recordPreprocessDocumentTimeout(src.getCollection().getName(),
				src.getDocId(), src.getFetchURL(),timeout);
			} else {
				printServerMessage("Stellent Server terminated unexpectedly!");
				rc = UNEXPECTED_ERROR;
				PrepLogEvents.recordPreprocessDocumentFailedWithException(src.getCollection().getName(),
						src.getDocId(), src.getFetchURL(), t);
			}
			destroyStellent();
			return rc;
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
			if (client != null) {
				try {
					client.close();
				} catch (IOException e) {
				}
			}
			// Runs after every conversion, whether it succeeded or not, so files the server leaves
			// in oittmp do not pile up.
			cleanStellentTmpDir();
		}

		return rc;
	}

	/**
	 * get the Time Out Exceptions named PDF_TIMEOUT_NOT_ALLOWED
	 * 
	 * @return AliasList
	 */
	protected AliasList getTimeoutExceptions() {
		// The lookup is done only once. If it fails or finds nothing, null is cached and no
		// document is ever exempt.
		if (!timeExceptionsInitialized) {
			timeExceptionsInitialized = true;
			try {
				RuleService rules = Execution.context().rules();
				timeExceptions = rules.getAliasListByName(PDF_TIMEOUT_NOT_ALLOWED);
			} catch (DictionaryException ex) {
			}
		}
		return timeExceptions;
	}

	/**
	 * Returns -1 when no STATUS: prefix is found, when nothing follows it, or when the rest is not
	 * an integer. For example, "STATUS: 0" gives 0. Null input throws.
	 */
	protected int getStatus(String data) {
		int code = -1;

		if (data == null) {
			throw new NullPointerException();
		}

		int index = data.indexOf(STATUS);

		if (index >= 0 && data.length() > index + STATUS.length()) {
			try {
				String strCode = data.substring(index + STATUS.length()).trim();
				code = Integer.parseInt(strCode);
			} catch (NumberFormatException nfe) {
				// ignore it code set above to negative value
			}
		}

		return code;
	}

	/*
	 * @see com.renrevia.prep.Converter#config(java.util.Map)
	 */
	protected void config(Map config) throws IOException {
		// Config is ignored once a server thread exists, so a running server's command line and
		// host are never changed.
		synchronized (this) { // thread safety ok, just configured once, so
			// get config before any runtime work
			if (serverThread != null) {
				return;
			}

			this.cmd = new ArrayList();

			String ipv6_address = null;

			ipv6_address = System.getProperty("ipv6.address");
			// The ipv6.address system property takes precedence over the local host address. A
			// host that is not IPv4 selects the executable named with an "IPV6" suffix.
			if (ipv6_address != null) {
				this.host = ipv6_address;
			} else {
				this.host = InetAddress.getLocalHost().getHostAddress();
			}

			// get factors for timeout detection
			try {
				String timeoutFactor = (String) config.get("timeout.factor");
				// Blank or missing values keep the defaults. A parse error in either value keeps
				// the defaults for whatever has not been set yet.
				if (timeoutFactor != null && timeoutFactor.trim().length() != 0) {
					factor = Double.parseDouble(timeoutFactor);
				}
				String timeoutContingency = (String) config.get("timeout.contingency");
				if (timeoutContingency != null && timeoutContingency.trim().length() != 0) {
					contingency = Long.parseLong(timeoutContingency);
				}
			} catch (NumberFormatException nfe) {
				// keep defaults
			}

			String serverStr = (String) config.get("server.filepath-to-exe");
			if (serverStr != null) {

				String stellentServerName;
				if (isIpv4Address(this.host)) {
					stellentServerName = serverStr;
				} else {
					stellentServerName = serverStr + "IPV6";
				}

				File server = Execution.context().getProductFile(stellentServerName);
				cmd.add(server.getCanonicalPath());
			}
			String configStr = (String) config.get("server.config");
			if (configStr != null) {
				File serverConfig = Execution.context().getProductFile(configStr);
				cmd.add("-c");
				cmd.add(serverConfig.getCanonicalPath());
			}

			String maxLength = (String) config.get("server.socketmaxlength");
			if (maxLength != null) {
				try {
					int length = Integer.parseInt(maxLength);
					// Only a positive length replaces the default of 32768. The value is passed to
					// the server with -l and also sizes the send chunks and the read buffer.
					if (length > 0) {
						this.socketMaxLength = length;
					}
				} catch (Exception e) {
					// keep default
				}
			}

			cmd.add("-l");
			cmd.add(String.valueOf(this.socketMaxLength));

			String xmlDefReference = (String) config.get("server.xmldefreference");
			if (xmlDefReference != null) {
				File reference = Execution.context().getProductFile(xmlDefReference);
				cmd.add("-r");
				cmd.add(reference.getCanonicalPath());
			}
		}
	}

	public void destroy() {
		synchronized (this) { // "just in case", since it's not clear
			// if/when destroy is called relative to a run
			if (serverThread != null) {
				shutdownServer();
			}
		}
		super.destroy();
	}

	protected void startServer() throws IOException, ConverterException {
		// The thread signals this flag once it has parsed the port and key. The loop wakes every
		// two seconds to check whether the thread died first, and throws if it did.
		MutableBoolean initialized = new MutableBoolean(false);

		// shutdownServer and destroyStellent set serverThread to null, so a new thread is created
		// after each restart.
		if (serverThread == null || !serverThread.isAlive()) {
			serverThread = new ServerThread("stellent-preprocessor-server",
					initialized);
		}

		this.stellentServerHasExited = false;
		serverThread.start();

		// Wait for the server started...
		synchronized (initialized) {
			while (initialized.value() == false) {
				try {
					initialized.wait(2000);
				} catch (InterruptedException ie) {
					// just keep going
				}

				if (!serverThread.isAlive()) {
					serverThread = null;
					throw PrepLogEvents.recordPreprocessConverterStartFailed(this.getName());
				}
			}
		}
	}

	protected void shutdownServer() {
		if (serverThread != null && serverThread.isAlive()) {
			Socket client = null;
			DataOutputStream dos = null;
			DataInputStream dis = null;
			String data;

			try {

				// Once the server has exited on its own, opening a socket would only fail. In that
				// case the handshake is skipped, but the threads are still stopped and the state
				// is reset.
				if (!this.stellentServerHasExited) {
					Execution.context().log().event(LOG_EVENT,"PREP_SERVER_SHUTDOWN", new Object[] { name,host, new Integer(port) });

					client = new Socket(host, port);

					dos = new DataOutputStream(client.getOutputStream());
					sendMessage(dos, key);
					dis = new DataInputStream(client.getInputStream());
					printClientMessage("Attempting to read KEY");
					data = readMessage(dis); // wait for the key to be sent
					if (key.equals(data)) {
						sendMessage(dos, SHUTDOWN);
					}
					printClientMessage("Shutdown server");
				}
			} catch (Exception e) {
				Execution.context().log().event(LOG_ERROR,"PREP_EXCEPTION", e);
			} finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (IOException e1) {
						// so what
					}
				}
				if (dis != null) {
					try {
						dis.close();
					} catch (IOException e2) {
						// so what
					}
				}
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
						// so what
					}
				}

				if (serverThread != null && serverThread.isAlive()) {
					serverThread.interrupt();
				}
				if (timeoutThread != null && timeoutThread.isAlive()) {
					timeoutThread.shouldExit();
					timeoutThread.interrupt();
				}

				// wait some seconds to give the threads and sockets a chance
				// to finish
				try {
					// A fixed five-second pause so the server and timer threads can wind down
					// before the references are dropped.
					Thread.sleep(5000);
				} catch (InterruptedException ex) {
				}

				// Clearing the key and the threads makes the next assureServer start a new server,
				// which announces a fresh port and key.
				key = null;
				serverThread = null;
				timeoutThread = null;
			}
		}
	}

	protected void printClientMessage(String msg) {
		printMessage("CLIENT", msg);
	}

	protected void printServerMessage(String msg) {
		printMessage("SERVER", msg);
	}

	protected void printStellentMessage(String msg) {
		if (msg != null && msg.trim().length() > 0) {
			printMessage("STELLENT", msg);
		}
	}

	protected void printMessage(String id, String msg) {
		Execution.context().log().event(LOG_EVENT,"PREP_ID_MESSAGE", new Object[] { id, msg });
	}

	protected String readMessage(InputStream is) throws IOException {
		byte[] buf = new byte[256];
		// One read call is taken as one whole message of at most 255 bytes. The protocol relies on
		// each side writing a message and waiting for the reply before sending the next, so that
		// messages never merge or split.
		int size = is.read(buf, 0, buf.length - 1);
		String data = null;

		if (size > 0) { // maybe -1 is returned when other side shut down...
			data = new String(buf, 0, size, DEFAULT_ENCODING);
			printServerMessage("Got data from server: " + data);
		}

		return data;
	}

	protected void sendMessage(OutputStream os, String data) throws IOException {
		byte[] buf = data.getBytes(DEFAULT_ENCODING);
		os.write(buf, 0, buf.length);
		os.flush();
		printClientMessage("Sent data to server " + new String(buf));
	}

	/**
	 * read the exported bytes from Stellent Server.
	 * 
	 * @param is
	 *            InputStream, contains the exported bytes.
	 * @param os
	 *            OutputStream, to which the exported bytes will write.
	 * @throws IOException
	 *             , data read error from is / data write failure to os.
	 */
	protected void readDocData(InputStream is, OutputStream os) throws IOException {
		// The buffer size follows socketMaxLength. The copy stops at the first read that returns 0
		// or -1.
		byte[] buffer = new byte[socketMaxLength];
		CharacterEncoding.UTF_8().getName(); 

		BufferedInputStream bis = new BufferedInputStream(is, buffer.length);
		int count = 0;
		while ((count = bis.read(buffer, 0, buffer.length)) > 0) {
			os.write(buffer, 0, count);
		}

		os.flush();
		printClientMessage("Read conversion data from server");
	}

	/**
	 * Reads the stream to its end, so the result holds the whole document. An empty stream gives a
	 * zero-length array.
	 */
	protected byte[] read(InputStream raw) throws IOException {
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length = -1;
		while ((length = raw.read(buffer)) != -1) {
			os.write(buffer, 0, length);
		}

		return os.toByteArray();
	}

	protected void sendDocData(OutputStream os, byte[] content) throws IOException {
		int length;
		// Data is written in chunks of at most socketMaxLength bytes. For example, 70000 bytes
		// with a 32768 limit goes out as 32768, 32768 and 4504.
		for (int writeLength = 0; writeLength < content.length; writeLength += length) {
			length = content.length - writeLength;
			length = (length < socketMaxLength) ? length : socketMaxLength;
			os.write(content, writeLength, length);
		}
		os.flush();
		printClientMessage("Sent document data to server");
	}

	/**
	 * Kills the process outright, with no shutdown handshake. serverThread is set to null so the
	 * next assureServer starts a new one.
	 */
	public void destroyStellent() {
		synchronized (this) {
			if (serverThread != null && serverThread.isAlive()) {
				serverThread.destroyStellentProcess();
				serverThread.interrupt();
				serverThread = null;
			}
		}
	}

	protected class ServerThread extends Thread {
		protected boolean isListening = false;
		protected boolean isStellentReady = false;
		protected boolean keepRunning = true;
		protected MutableBoolean initialized;
		protected Process p = null;

		public ServerThread(String name, MutableBoolean initialized) {
			super(name);
			this.initialized = initialized;
		}

		/*
		 * @see java.lang.Thread#interrupt()
		 */
		public void interrupt() {
			// keepRunning is cleared in finally, so the run loops stop even if the interrupt
			// itself throws.
			try {
				super.interrupt();
			} finally {
				keepRunning = false;
			}
		}

		public boolean isStellentServerReady() {
			return isListening && isStellentReady;
		}

		public void run() {
			// run works in two phases. The first loop runs until the port and key line is read or
			// the process ends. The second keeps draining stdout and stderr until the process
			// reports that it has exited and both readers are empty.
			keepRunning = true;

			try {
				SessionAccess.set(new Session("0"));
			} catch (Exception ex) {
				Execution.context().log().event(LOG_FATAL,"PREP_SESSION_FAILURE", name);
				return;
			}

			String[] cmdArray = (String[]) cmd.toArray(new String[cmd.size()]);
			StringBuffer cmdbuff = new StringBuffer(100);
			for (int i = 0; i < cmdArray.length; i++) {
				if (i != 0) {
					cmdbuff.append(' ');
				}
				cmdbuff.append(cmdArray[i]);
			}
			String cmdStr = cmdbuff.toString();
			BufferedReader outReader = null;
			BufferedReader errReader = null;

			try {
				p = Runtime.getRuntime().exec(cmdArray);
				outReader = new BufferedReader(new InputStreamReader(p.getInputStream(), IPrepConstants.DEFAULT_ENCODING));
				errReader = new BufferedReader(new InputStreamReader(p.getErrorStream(), IPrepConstants.DEFAULT_ENCODING));

				Execution.context().log().event(LOG_EVENT,"PREP_COMMAND", new String[] { name, cmdStr });
				// we just keep running until we're sure the process finished
				while (keepRunning) {
					try {
						// exitValue throws while the process is still running. A normal return
						// means it has ended.
						p.exitValue(); // no abort, no throw -> done
						keepRunning = false;
					} catch (IllegalThreadStateException itse) {
						// still running, that's ok
					}
					String buffer = null;
					// the server announces its port and key on its output
					if (outReader.ready() && (buffer = outReader.readLine()) != null && buffer.indexOf(FLAG_PORT) >= 0) {
						int startPoint = buffer.indexOf(FLAG_PORT) + FLAG_PORT.length();
						int endPoint = buffer.indexOf(FLAG_END, startPoint);
						port = Integer.parseInt(buffer.substring(startPoint, endPoint));
						startPoint = buffer.indexOf(FLAG_KEY) + FLAG_KEY.length();
						endPoint = buffer.indexOf(FLAG_END, startPoint);
						key = buffer.substring(startPoint, endPoint);
						// ok, server started so notify 
						synchronized (initialized) {
							initialized.set(true);
							initialized.notify();
							break;
						}
					} else if (buffer != null) {
						// dump everything, to make it clear if something is amiss 
						printStellentMessage(buffer);
					}
				}
			} catch (Exception e) {
				Execution.context().log().event(LOG_EVENT,"PREP_COMMAND_FAILED", new Object[] { name, cmdStr, e });
				keepRunning = false; 
			}

			// now, we wait until the process ends
			try {
				while (keepRunning || outReader.ready() || errReader.ready()) {
					try {
						while (outReader.ready()) {
							String buffer = outReader.readLine();
							if (buffer != null) {
								printStellentMessage(buffer);
								// These two banners together make isStellentServerReady true.
								// convert polls for that before it connects.
								if (buffer.indexOf("Listening on port") >= 0) {
									isListening = true;
								}
								if (buffer.indexOf("StellentServer is ready") >= 0) {
									isStellentReady = true;
								}
							} else {
								break;
							}
						}

						while (errReader.ready()) {
							String buffer = errReader.readLine();
							if (buffer != null) {
								printStellentMessage(buffer);
								// This banner on stderr ends the drain loop, and the process is
								// then destroyed in finally.
								if (buffer.indexOf("StellentServer EXITED") >= 0){
									isListening = false;
									isStellentReady = false;
									keepRunning = false;
								}
							} else {
								break;
							}
						}

						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							// we do nothing here
						}

					} catch (Exception e) {
						Execution.context().log().event(
								LOG_EVENT, "PREP_EXCEPTION", e);
						try {
							Thread.sleep(1000);
						} catch (InterruptedException ie) {
							// we do nothing here
						}
					}
				}
			} catch (Exception ex) {
				// it is possible for the process to got destroyed before we
				// got the chance to read until the end
			} finally {
				if (outReader != null) {
					try {
						outReader.close();
					} catch (IOException e1) {
						// so what
					}
				}
				if (errReader != null) {
					try {
						errReader.close();
					} catch (IOException e1) {
						// so what
					}
				}
				// The process is destroyed however run ends, so a stopped thread never leaves a
				// server running.
				destroyStellentProcess();
			}
		}

		/**
		 * Returns true only when kill exits with status 0. The kill process itself is always
		 * destroyed afterwards.
		 */
		private boolean killStellentProcess(String processID) {
			isListening = false;
			boolean isKilled = false;
			Process process = null;
			BufferedReader outReader = null;
			BufferedReader errReader = null;
			String[] cmdArray = new String[3];
			cmdArray[0] = "kill";
			cmdArray[1] = "-9";
			cmdArray[2] = processID;

			try {
				process = Runtime.getRuntime().exec(cmdArray);
				outReader = new BufferedReader(new InputStreamReader(p.getInputStream(), IPrepConstants.DEFAULT_ENCODING));
				errReader = new BufferedReader(new InputStreamReader(p.getErrorStream(), IPrepConstants.DEFAULT_ENCODING));
				int exit = process.waitFor();
				if (exit == 0) {
					isKilled = true;
					printStellentMessage("kill Stellent Server process [" + processID + "] succeeded.");
				}
			} catch (InterruptedException ie) {
				printStellentMessage("The thread to kill the Stellent Server process [" + processID + "] was interrupted.");
			} catch (Exception e) {
				printStellentMessage("Exception occurred while killing Stellent Server process ["+ processID + "]" + ", message = " + e.getMessage());
			} finally {
				if (process != null) {
					process.destroy();
				}
			}
			return isKilled;
		}

		/**
		 * After destroy, a UNIX process that has not exited gets up to three tries. The pid is
		 * read once through reflection from the "pid" field and then killed with kill -9. This
		 * only applies when the process class is java.lang.UNIXProcess.
		 */
		private void destroyStellentProcess() {
			if (p != null) {
				isListening = false;
				p.destroy();
				// take care of Unix Zombies
				if (p.getClass().getName().equals(UNIX_PROCESS)) {
					boolean isExited = false;
					int trialTimes = 0;
					String pid = null;

					try {
						// A short pause gives destroy time to take effect before the exit status
						// is checked.
						sleep(100);
					} catch (InterruptedException e1) {
						// do nothing
					}

					while (!isExited && trialTimes < 3) {
						try {
							p.exitValue();
							isExited = true;
						} catch (IllegalThreadStateException ite) {
							isExited = false;
							trialTimes++;
							if (pid == null) {
								try {
									Field f = p.getClass().getDeclaredField(PROCESS_ID);
									f.setAccessible(true);
									pid = f.getInt(p) + "";
								} catch (SecurityException e) {
									printStellentMessage("Try to kill the process, but failed.");
								} catch (NoSuchFieldException e) {
									printStellentMessage("Try to kill the process, but failed.");
								} catch (IllegalArgumentException e) {
									printStellentMessage("Try to kill the process, but failed.");
								} catch (IllegalAccessException e) {
									printStellentMessage("Try to kill the process, but failed.");
								}
							}
							if (pid != null) {
								printServerMessage("Killing the Stellent Server process [" + pid + "]");
								isExited = killStellentProcess(pid);
							}
						}
					}
				}
				p = null;
			}
		}
	}

	/**
	 * This method creates a thread responsible for detection time outs.
	 * 
	 * @param src
	 *            the document to be converted
	 * @return long Number of milli seconds before a timeout occurs.
	 */
	public long assureTimeOutServer(Document src) {
		long rc = -1;
		// A thread that is still alive is reused. A thread that has ended cannot be restarted, so
		// a new one replaces it.
		if (timeoutThread == null || !timeoutThread.isAlive()) {
			// the thread takes care of the rest
			timeoutThread = new TimeOutThread("Stellent-PDF-Timeout");
		}

		// The document and limits are set under timeoutLock before notifyAll. This lets a timeout
		// thread waiting in run pick up the new document as soon as it wakes.
		synchronized (timeoutLock) {
			rc = timeoutThread.setDocument(src, factor, contingency);
			timeoutLock.notifyAll();
		}
		// A freshly created thread is started only after its document is set, so its first loop
		// already sees a document to time.
		if (!timeoutThread.isAlive()) {
			timeoutThread.start();
		}
		return rc;
	}

	/**
	 * This class keeps the last timeout thread around for convenience reasons. 
	 */
	protected class TimeOutThread extends Thread {
		private double factor = 3.53; // factor to estimate the time out [N x
		// pdf size]
		private long contingency = 60000; // base time out [static]
		private Document doc = null;
		private boolean keeprunning = true;
		private boolean timedOut = false;
		private long timeSize = 30000;

		/**
		 * Instantiates a new time out thread.
		 * 
		 * @param name
		 *            Thread name.
		 */
		public TimeOutThread(String name) {
			super(name);
		}

		/**
		 * This assigns the document and calculates the timeout length
		 * 
		 * @param doc
		 *            the document to be converted
		 * @param factor
		 *            milli seconds per KB of document size, used if positive
		 * @param contingency
		 *            base time out in milli seconds, used if positive
		 * @return long Number of milli seconds before a timeout occurs.
		 */

		public long setDocument(Document doc, double factor, long contingency) {
			long docSize = 0L;
			if (doc != null) {
				this.doc = doc;
				docSize = doc.getDocSizeK();
			}
			// Non-positive arguments keep the value that was set before. The field defaults apply
			// only until the first positive value is passed in.
			if (factor > 0) {
				this.factor = factor;
			}
			if (contingency > 0) {
				this.contingency = contingency;
			}
			// The timeout grows with size. With the default factor 3.35, a contingency of 60000 ms
			// and a 1000 K document: 1000 * 3.35 + 60000 + 1 = 63351 ms. The +1 keeps the result
			// positive even when both inputs are zero.
			timeSize = (long) (((docSize * this.factor) + this.contingency)) + 1;
			timedOut = false;

			return timeSize;
		}

		/**
		 * monitors timeout threshold for documents. timeout value is based on
		 * the multiplication of the factor and document size and looks as
		 * follows: size(P) = N x doc_size + contingency
		 */
		public void run() {
			while (keeprunning) { 
				if (doc != null) {
					try {
						long timeout = System.currentTimeMillis() + timeSize;
						while (System.currentTimeMillis() < timeout) { 
							long sleepTime = timeout - System.currentTimeMillis();
							// Each sleep lasts at least 1000 ms, so the real timeout can run up to
							// about a second past timeSize.
							if (sleepTime < 1000) {
								sleepTime = 1000;
							} 
							sleep(sleepTime); 
						}
						// A timeout only counts while the server thread is still alive. When it
						// fires, the Stellent process is killed and this thread ends, so
						// assureTimeOutServer creates a new one for the next document.
						if (serverThread != null && serverThread.isAlive()) {
							timedOut = true;
							PrepLogEvents.recordPreprocessDocumentTimeout(doc.getCollection().getName(), doc.getDocId(), doc.getFetchURL(),timeSize);
							destroyStellent();
							destroy();
						}
					} catch (InterruptedException ie) {
					} finally {
						doc = null;
					}
				} 
				
				try {            	
					if (keeprunning) { 
						// wait for the next document
						synchronized (timeoutLock) {
							timeoutLock.wait();
						}
					}
				} catch (InterruptedException ie1) {
				}
			}
		}

		/**
		 * sets the boolean flag to exit to true
		 */
		public void shouldExit() {
			keeprunning = false;
		}

		/*
		 * @see java.lang.Thread#destroy()
		 */
		public void destroy() {
			keeprunning = false;
			try {
				super.interrupt();
			} catch (Exception e) {
				// not a concern
			}
		}

		/**
		 * check whether or not it has timed out
		 * 
		 * @return boolean True if it has
		 */
		public boolean hasTimedOut() {
			return timedOut;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.renrevia.prep.pdf.AbstractConverter#returnsUsingLookup(com.renrevia
	 * .content.DocumentType)
	 */
	protected DocumentType returnsUsingLookup(DocumentType docType) throws ConverterException {
		DocumentType rc = null;
		try {
			rc = super.returnsUsingLookup(docType);
		} catch (ConverterException ex) {

			// If no return type is configured for PDF, the PDF_SECONDARY entry is used instead.
			// Any other type rethrows.
			if (docType.equals(DocumentType.PDF)) {
				rc = super.returnsUsingLookup(DocumentType.PDF_SECONDARY);
			} else {
				throw ex;
			}
		}
		return rc;
	}

	/**
	 * Returns whether the ipAddress is an IPv4 address
	 * 
	 * @param ipAddress
	 *            A string containing the ip address
	 * @return True if the ip address is IPv4 otherwise false
	 */
	public static boolean isIpv4Address(String ipAddress) {
		// The host is IPv4 only if the entire string matches four dotted values from 0 to 255.
		Matcher m1 = VALID_IPV4_PATTERN.matcher(ipAddress);
		if (m1.matches()) {
			return true;
		}
		return false;
	}

}
