/*
 * Holds the inputs that PdfCreator.createPdf reads: image paths and output name.
 */
package com.raltenia.scanner.pdf;

import java.util.List;

public class PdfRequest {

	public List<String> imagePaths;
	public String fileName;
	
}
