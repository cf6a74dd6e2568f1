/*
 * Subclass of the JasperReports viewer that lets callers remove the save and print buttons from
 * its inherited toolbar.
 */
package com.hd.agent.applet;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.view.JRViewer;

public class JRViewerPlus extends JRViewer{
	
	public JRViewerPlus(JasperPrint jrPrint) {
		super(jrPrint);
	}
	
	public void disabledSaveBtn() {
		this.tlbToolBar.remove(this.btnSave);
	}
	
	public void disabledPrintBtn() {
		this.tlbToolBar.remove(this.btnPrint);
	}
}
