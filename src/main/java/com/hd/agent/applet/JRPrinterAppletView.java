/*
 * An applet that previews the first report of a server-supplied JasperPrint list instead of
 * printing it. init resolves REPORT_URL against the code base and reads REPORT_DEBUG; start
 * downloads the list once through JRLoader. It then embeds a JRViewerPlus for element 0 with the
 * print and save buttons removed. Failures become dialogs, carrying a stack trace in debug mode.
 */
package com.hd.agent.applet;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.List;

import javax.swing.JApplet;
import javax.swing.JOptionPane;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.util.JRLoader;

public class JRPrinterAppletView extends JApplet {
 
	private URL url = null;
	
	private List<JasperPrint> jrprintList = null;
	
	private boolean isdebug;
	
	@Override
	public void init() {
		String strUrl = this.getParameter("REPORT_URL");
		
		final String debugstr =  this.getParameter("REPORT_DEBUG");
		
		if(debugstr != null && ("true".equals(debugstr.toLowerCase()) || "1".equals(debugstr)) ) {
			
			this.isdebug = true;
			
		} else {
			
			this.isdebug = false;
			
		}
		
		if(strUrl != null) {
			
			try {
				this.url = new URL(getCodeBase(), strUrl);
			} catch (Exception e) {
				
				if(this.isdebug) {
					StringWriter swriter = new StringWriter();
					PrintWriter pwriter = new PrintWriter(swriter);
                	e.printStackTrace(pwriter);
					JOptionPane.showMessageDialog(this, swriter.toString());
				} else {
					JOptionPane.showMessageDialog(this, "抱歉，打印初始化时异常");
				}
				
				
			}
			
		} else {
			// Without debug a missing REPORT_URL is silent here; start still reports it, because
			// url stays null.
			if(isdebug) {
				JOptionPane.showMessageDialog(this, "抱歉，打印初始化时未找到要打印的报表信息");
			}
		}
		
		
	}
	
	
	@Override
	public void start() {
		
		
		if(this.url != null) {
			if(jrprintList == null || jrprintList.size() == 0) {
				try {
					System.out.println("开始获取报表数据");
					Object object = JRLoader.loadObject(url);
					if(object != null) {
						jrprintList = (List<JasperPrint>) object;
						
						System.out.println("完成获取报表数据");
					} else {
						JOptionPane.showMessageDialog(this, "抱歉，未能找到要打印的报表数据");
						System.out.println("未能找到相关数据");
						return;
					}
				} catch (Exception e) {
					// In debug mode there is no return after the trace dialog, so control reaches
					// the check below, which shows the not-found message when the list is still
					// null.
					if(this.isdebug) {
						StringWriter swriter = new StringWriter();
						PrintWriter pwriter = new PrintWriter(swriter);
	                	e.printStackTrace(pwriter);
						JOptionPane.showMessageDialog(this, swriter.toString());
					} else {
						JOptionPane.showMessageDialog(this, "抱歉，未能找到要打印的报表数据");
						return;
					}
				}
			}
		} else {
			JOptionPane.showMessageDialog(this, "抱歉，未能找到要打印的报表数据");
			return;
		}
		
		if(jrprintList != null && jrprintList.size() > 0) {
			try {
				// Only the first report is shown; the other reports in the list are not displayed.
				JRViewerPlus view = new JRViewerPlus(jrprintList.get(0));
				
				view.disabledPrintBtn();
				view.disabledSaveBtn();
	            /*不用下面的代码是不会显示内容的*/
				this.getContentPane().add(view);
				view.setVisible(true);
				view.requestFocus();
				
				this.setVisible(true);
				
				view.setFocusable(false);
			    
			} catch (Exception e) {
				e.printStackTrace();
				
			}
			
		} else {
			JOptionPane.showMessageDialog(this, "抱歉，未能找到要打印的报表数据");
			return;
		}
	}
	
	@Override
	public void stop() {
		try{ System.gc(); } catch(Exception ex) {}
	}
	
	
}
