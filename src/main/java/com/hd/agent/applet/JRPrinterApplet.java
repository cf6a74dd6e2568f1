/*
 * An applet that downloads a serialized list of JasperPrint reports from the server and prints
 * them, then optionally tells the server about each printed report. init reads the page
 * parameters: it resolves REPORT_URL against the code base and sets the debug and print-dialog
 * flags. start loads the list once through JRLoader, caches it in jrprintList and hands it to a
 * PrintTaskRunnable on a new thread. After a report prints successfully, and if that report
 * carries the agprint_callback_params property, the runnable calls REPORT_URL back with that value
 * appended, retrying until the server answers ok. The three doPrint overloads each start their own
 * thread with a variant of the same printing; none of them is called in the code shown here.
 */
package com.hd.agent.applet;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperPrintManager;
import net.sf.jasperreports.engine.util.JRLoader;

public class JRPrinterApplet extends JApplet {
	
	/**
	 * Absolute report address built in init; stays null when REPORT_URL is absent or malformed,
	 * and start then shows a message and does nothing.
	 */
	private URL url = null;
	
	/**
	 * Filled by start and kept between start calls, so a later start reprints the cached reports
	 * without downloading them again, as long as the list is non-empty.
	 */
	private List<JasperPrint> jrprintList = null;
	
	/**
	 * When true, failures show a dialog with the full stack trace instead of a short message.
	 */
	private boolean isdebug;
	
	/**
	 * Only an explicit "false" (any letter case) or "0" in REPORT_SHOWPRINTDIALOG clears this; an
	 * absent parameter or any other value keeps the dialog.
	 */
	private boolean isPrintDialog = true;
	
	/**
	 * Raw REPORT_URL value, later reused as the base of callback URLs and resolved again against
	 * the code base at call time.
	 */
	private String reportUrl = "";
	
	@Override
	public void init() {
		
		
		this.reportUrl = this.getParameter("REPORT_URL");
		
		final String debugstr =  this.getParameter("REPORT_DEBUG");
		
		// Accepts "true" in any case or "1"; for example "TRUE" enables debug, while "yes" or an
		// absent parameter leaves it off.
		if(debugstr != null && ("true".equals(debugstr.toLowerCase()) || "1".equals(debugstr)) ) {
			
			this.isdebug = true;
			
		} else {
			
			this.isdebug = false;
			
		}
		
		final String printDialog =  this.getParameter("REPORT_SHOWPRINTDIALOG");
		
		if(printDialog != null && ("false".equals(printDialog.toLowerCase()) || "0".equals(printDialog)) ) {
			
			this.isPrintDialog = false;
			
		} else {
			
			this.isPrintDialog = true;
			
		}
		
		if(reportUrl != null) {
			
			try {
				this.url = new URL(getCodeBase(), reportUrl);
			} catch (Exception e) {
				
				if(this.isdebug) {
					// The trace is written into a string so that the whole trace fits in one
					// dialog.
					StringWriter swriter = new StringWriter();
					PrintWriter pwriter = new PrintWriter(swriter);
                	e.printStackTrace(pwriter);
					JOptionPane.showMessageDialog(this, swriter.toString());
				} else {
					JOptionPane.showMessageDialog(this, "抱歉，打印初始化时异常");
				}
				
				
			}
			
		} else {
			JOptionPane.showMessageDialog(this, "抱歉，打印初始化时未找到要打印的报表数据");
		}
		
		
	}
	
	
	@Override
	public void start() {
		
		
		if(this.url != null) {
			// Downloads only when nothing is cached yet.
			if(jrprintList == null || jrprintList.size() == 0) {
				try {
					System.out.println("开始从服务器获取报表数据");
					// A returned object that is not a List fails the cast below and ends up in the
					// catch; a List holding other element types fails later, inside the print
					// loop.
					Object object = JRLoader.loadObject(url);
					if(object == null) {	
						System.out.println("未能从服务器获取相关报表数据");
						return;
					}
					jrprintList = (List<JasperPrint>) object;
					
					System.out.println("从服务器获取报表数据完成");
					
				} catch (Exception e) {
					if(this.isdebug) {
						StringWriter swriter = new StringWriter();
						PrintWriter pwriter = new PrintWriter(swriter);
	                	e.printStackTrace(pwriter);
						JOptionPane.showMessageDialog(this, swriter.toString());
					} else {
						// In non-debug mode a download failure is only written to the console, and
						// no dialog appears.
						System.out.println("从服务器获取报表数据异常:" + e.getMessage());
					}
					
					return;
				}
			}
		} else {
			JOptionPane.showMessageDialog(this, "抱歉，未能找到要打印的报表数据");
			return;
		}
		
		if(jrprintList != null && jrprintList.size() > 0) {
			// Receives the raw reportUrl rather than the resolved url, because callback URLs are
			// built by appending to it.
			PrintTaskRunnable printTaskRunnable = new PrintTaskRunnable(this.jrprintList, this.reportUrl, this.isPrintDialog);
			// Printing runs on its own thread, so start returns while the print dialogs and the
			// callbacks proceed.
			Thread thread = new Thread(printTaskRunnable);
			thread.start();
			
			try{ System.gc(); } catch(Exception ex) {}
		} else {
			System.out.println("抱歉，未能找到要打印的报表数据");
			return;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void doPrint(final List<JasperPrint> printList) {
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				String printName = "";
				try {
					if(printList != null && printList.size() > 0) {
						for (JasperPrint print : printList) {
							// Reset for each report so the failure message names the report in
							// progress; an unnamed report gives an empty name.
							printName = "";
							if(print.getName() != null && !"".equals(print.getName()) ) {
								printName = print.getName();
							}
							
							JasperPrintManager.printReport(print, isPrintDialog);
							
						}
					}
				} catch (Exception e) {
					
					if(JRPrinterApplet.this.isdebug) {
						StringWriter swriter = new StringWriter();
						PrintWriter pwriter = new PrintWriter(swriter);
	                	e.printStackTrace(pwriter);
						JOptionPane.showMessageDialog(null, swriter.toString());
					} else {
						JOptionPane.showMessageDialog(null, "抱歉，" +printName + " 打印时失败");
						System.out.println("抱歉，" + printName + " 打印时失败");
					}
					
				}
				
			}
		});
		
		thread.start();
	}
	
	/**
	 * Prints one report, then makes a single callback request if printing returned true and the
	 * report carries the callback property; the reply is opened and closed without being read or
	 * checked.
	 */
	public void doPrint(final JasperPrint print, final String remoteUrl, final boolean isprintdlg) {
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				String printName = "";
				String callbackparams = "";
				String callbackurl = "";
				boolean callback = false;
				try {
					boolean printed = false;
					if(print != null) {
						
						if(print.getName() != null && !"".equals(print.getName()) ) {
							printName = print.getName();
						}
						
						// Trimmed before use; a null or blank property means no callback for this
						// report.
						callbackparams = print.getProperty("agprint_callback_params");
						if(callbackparams != null && !"".equals(callbackparams.trim())) {
							callbackparams = callbackparams.trim();
							
							callbackurl = remoteUrl;
							
							// Uses "&" when remoteUrl already has a query: "print.do?id=5" with
							// params "a1" gives "print.do?id=5&agprint_callback_params=a1", and
							// "print.do" gives "print.do?agprint_callback_params=a1". The value is
							// appended as is.
							if(callbackurl.contains("?")) {
								callbackurl += "&agprint_callback_params=" + callbackparams;
							} else {
								callbackurl += "?agprint_callback_params=" + callbackparams;
							}
							
							callback = true;
						}
						
						// printReport returns false when nothing was printed, for example when the
						// user cancels the dialog, and that suppresses the callback.
						printed = JasperPrintManager.printReport(print, isprintdlg);
					}
					
					// notify the server once the report has been printed
					if(printed && callback) {
						
		                URL callbackURL = new URL(getCodeBase(), callbackurl);
		                URLConnection callbackConn = callbackURL.openConnection();
		                callbackConn.connect();
		                
		                callbackConn.setReadTimeout(15000);
		                
		                // Getting the input stream waits for the server's response, whose body is
		                // then discarded.
		                InputStream is = callbackConn.getInputStream();
		                is.close();
					}
					
				} catch (Exception e) {
					
					if(JRPrinterApplet.this.isdebug) {
						StringWriter swriter = new StringWriter();
						PrintWriter pwriter = new PrintWriter(swriter);
	                	e.printStackTrace(pwriter);
						JOptionPane.showMessageDialog(null, swriter.toString());
					} else {
						JOptionPane.showMessageDialog(null, "抱歉，" + printName + " 打印时失败");
						System.out.println("抱歉，" +printName + " 打印时失败");
					}
					
				}
				
			}
		});
		
		thread.start();

	}
	
	@SuppressWarnings("unchecked")
	public void doPrint(final List<JasperPrint> printList, final String remoteUrl, final boolean isOptPrintDlg) {
		
		Thread thread = new Thread(new Runnable(){
			@Override
			public void run() {
				String printName = "";
				String callbackparams = "";
				String callbackurl = "";
				boolean callback = false;
				boolean printed = false;
				int cprint = 0;
				boolean printDlgFlag = false;
				try {
					if(printList != null && printList.size() > 0) {
						
						for (JasperPrint print : printList) {
							// Null entries are skipped without being counted, so the first
							// non-null report is the one that may show the dialog.
							if(print == null) {
								continue;
							}
							
							// Per-report state is cleared so that a callback URL from an earlier
							// report cannot be reused for this one.
							printName = "";
							callbackparams = "";
							callbackurl = "";
							callback = false;
							printed = false;
							
							// only the first report may show the print dialog
							if(isOptPrintDlg && cprint == 0) {
								printDlgFlag = true;
							} else {
								printDlgFlag = false;
							}
							
							if(print.getName() != null && !"".equals(print.getName()) ) {
								printName = print.getName();
							}
							callbackparams = print.getProperty("agprint_callback_params");
							if(callbackparams != null && !"".equals(callbackparams.trim())) {
								
								callbackparams = callbackparams.trim();
								
								callbackurl = remoteUrl;
								
								if(callbackurl.contains("?")) {
									callbackurl += "&agprint_callback_params=" + callbackparams;
								} else {
									callbackurl += "?agprint_callback_params=" + callbackparams;
								}
								
								callback = true;
							}
							
							printed = JasperPrintManager.printReport(print, printDlgFlag);
							
							// Cancelling the dialog on the first report ends the whole batch, so
							// the remaining reports are not printed silently. A false result on a
							// later report only skips that report's callback.
							if(isOptPrintDlg && cprint == 0 && !printed) {
								
								System.out.println("抱歉，" +printName + " 打印时失败， 用户选择取消打印");
								return;
								
							}
							
							// Counting only after the first print means every later report is
							// printed with printDlgFlag false.
							cprint++;
							
							if(printed && callback) {
								
				                URL callbackURL = new URL(getCodeBase(), callbackurl);
				                URLConnection callbackConn = callbackURL.openConnection();
				                callbackConn.connect();
				                
				                callbackConn.setReadTimeout(10000);
				                
				                InputStream is = callbackConn.getInputStream();
				                is.close();
				                
							}
							
						}
					}
				} catch (Exception e) {
					if(JRPrinterApplet.this.isdebug) {
						StringWriter swriter = new StringWriter();
						PrintWriter pwriter = new PrintWriter(swriter);
	                	e.printStackTrace(pwriter);
						JOptionPane.showMessageDialog(null, swriter.toString());
					} else {
						JOptionPane.showMessageDialog(null, "抱歉，" + printName + " 打印时失败");
						System.out.println("抱歉，" +printName + " 打印时失败");
					}
				}
				
			}
		});
		
		thread.start();
		
	}
	
	@Override
	public void stop() {
		// Only requests garbage collection; print threads that are already running continue.
		try{ System.gc(); } catch(Exception ex) {}
	}
	
	/**
	 * The task started by start: it holds the list, the raw report URL and the dialog flag for one
	 * batch, and it prints the reports in order, with the dialog possible only on the first
	 * non-null one.
	 */
	class PrintTaskRunnable implements Runnable {
		private List<JasperPrint> printList;
		private String remoteUrl;
		private boolean isOptPrintDlg;
		
		public PrintTaskRunnable(List<JasperPrint> printList, String remoteUrl, boolean isOptPrintDlg) {
			this.printList = printList;
			this.remoteUrl = remoteUrl;
			this.isOptPrintDlg = isOptPrintDlg;
		}
		
		@Override
		public void run() {
			String printName = "";
			String callbackparams = "";
			String callbackurl = "";
			boolean callback = false;
			boolean printed = false;
			int cprint = 0;
			boolean printDlgFlag = false;
			try {
				if(printList != null && printList.size() > 0) {
					
					for (JasperPrint print : printList) {
						if(print == null) {
							continue;
						}
						
						printName = "";
						callbackparams = "";
						callbackurl = "";
						callback = false;
						printed = false;
						
						// only the first report may show the print dialog
						if(isOptPrintDlg && cprint == 0) {
							printDlgFlag = true;
						} else {
							printDlgFlag = false;
						}
						
						if(print.getName() != null && !"".equals(print.getName()) ) {
							printName = print.getName();
						}
						callbackparams = print.getProperty("agprint_callback_params");
						if(callbackparams != null && !"".equals(callbackparams.trim())) {
							
							callbackparams = callbackparams.trim();
							
							callbackurl = remoteUrl;
							
							if(callbackurl.contains("?")) {
								callbackurl += "&agprint_callback_params=" + callbackparams;
							} else {
								callbackurl += "?agprint_callback_params=" + callbackparams;
							}
							
							callback = true;
						}
						
						printed = JasperPrintManager.printReport(print, printDlgFlag);
						
						if(isOptPrintDlg && cprint == 0 && !printed) {
							
							System.out.println("抱歉，" +printName + " 打印时失败， 用户选择取消打印");
							return;
							
						}
						
						cprint++;
						if(printed && callback) {
							// retry the callback until the server answers "ok"
							boolean isok = false;
							// Up to 10 attempts, each followed by a one-second sleep when it
							// fails. Each attempt may wait 7.5 s to connect and 7.5 s to read, so
							// a server that never answers holds a report for about 10 × 15 s + 10
							// s = 160 s before the next report prints.
							int itrycount = 10;
							while(!isok && itrycount>0) {
								isok  = printCallBack(getCodeBase(), callbackurl);
								itrycount--;
								if(!isok) {
									// An interrupt during the sleep lands in the outer catch and
									// ends the batch.
									Thread.sleep(1000);
								}
							}
						}
						
					}
				}
			} catch (Exception e) {
				if(JRPrinterApplet.this.isdebug) {
					StringWriter swriter = new StringWriter();
					PrintWriter pwriter = new PrintWriter(swriter);
                	e.printStackTrace(pwriter);
					JOptionPane.showMessageDialog(null, swriter.toString());
				} else {
					JOptionPane.showMessageDialog(null, "抱歉，" + printName + " 打印时失败");
					System.out.println("抱歉，" +printName + " 打印时失败");
				}
			}
			
		}
		
		/**
		 * Sends one request and returns true only when the first three reply lines, concatenated,
		 * trimmed and lowercased, equal "ok". Any exception is printed and gives false, so the
		 * caller's retry loop tries again.
		 */
		public synchronized boolean printCallBack(URL codebase, String callbackurl) {
			boolean isok = false;
			try {
				System.out.println("开始时间" + new Date().toString());
                URL callbackURL = new URL(codebase, callbackurl);
                URLConnection callbackConn = callbackURL.openConnection();
                
                callbackConn.setConnectTimeout(7500);
                callbackConn.setReadTimeout(7500);
                
                callbackConn.connect();
                
                InputStream is = callbackConn.getInputStream();
                
                BufferedReader bufferReader = null;
                try {
                	bufferReader = new BufferedReader(new InputStreamReader(is));
                	StringBuilder sb = new StringBuilder();
        			String readline = ""; 
        			// readLine runs before the counter test, so a fourth line is consumed but not
        			// kept. Lines are joined without separators: "OK" gives true, and so do the
        			// two lines "o" and "k".
        			for (int iline = 3; (readline = bufferReader.readLine()) != null && iline>0;iline--) {     
        				sb.append(readline);
        			} 
        			
        			System.out.println("读取到内容：" + sb.toString());
        			
        			if("ok".equals(sb.toString().trim().toLowerCase())) {
        				isok = true;
        			}
                } finally {
                	if(bufferReader != null) {
                		bufferReader.close();
                	}
                }
                
                is.close();
                
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			return isok;
		}
	}
}
