/*
 * Runs Tesseract OCR with English data on an image and returns either plain text or an hOCR
 * document loaded into an HtmlUnit page. Each call builds its own Tesseract through newTesseract,
 * which takes the data directory from TESSDATA_PREFIX or a fixed default and checks that the
 * English file is there before creating the engine.
 */
package com.peldaria.servicesuite.ocr;

import com.gargoylesoftware.htmlunit.StringWebResponse;
import com.gargoylesoftware.htmlunit.WebClient;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.gargoylesoftware.htmlunit.util.UrlUtils;
import java.awt.image.BufferedImage;
import java.io.File;
import net.sourceforge.tess4j.Tesseract;

/**
 * Reads text from images with Tesseract, as plain text or as an hOCR page whose word spans carry
 * their bounding boxes.
 */
public class OcrManager {
    /**
     * Used when TESSDATA_PREFIX is unset or empty.
     */
    private static final String DEFAULT_DATAPATH = "/usr/share/tesseract-ocr/5/tessdata";

    private Tesseract newTesseract() throws Exception {
        String datapath = System.getenv("TESSDATA_PREFIX");
        if (datapath == null || datapath.isEmpty()) {
            datapath = DEFAULT_DATAPATH;
        }
        // Tesseract aborts the whole process on a missing language file, so check it first.
        if (!new File(datapath, "eng.traineddata").isFile()) {
            throw new Exception("OCR data not found: " + new File(datapath, "eng.traineddata"));
        }
        Tesseract tesseract = new Tesseract();
        tesseract.setDatapath(datapath);
        tesseract.setLanguage("eng");
        return tesseract;
    }

    public String doOcr(BufferedImage image) throws Exception {
        return newTesseract().doOCR(image);
    }

    public HtmlPage doHtmlOcr(BufferedImage image) throws Exception {
        Tesseract tesseract = newTesseract();
        // With this variable set, doOCR returns hOCR markup instead of plain text.
        tesseract.setVariable("tessedit_create_hocr", "1");
        String hocr = tesseract.doOCR(image);
        // try-with-resources closes the WebClient when the method returns.
        try (WebClient webClient = new WebClient()) {
            // Scripts and CSS are not processed when the markup is loaded.
            webClient.getOptions().setJavaScriptEnabled(false);
            webClient.getOptions().setCssEnabled(false);
            // about:blank serves as the page URL, because the markup comes from memory rather than
            // a request.
            StringWebResponse response = new StringWebResponse(hocr, UrlUtils.URL_ABOUT_BLANK);
            return (HtmlPage) webClient.loadWebResponseInto(response, webClient.getCurrentWindow());
        }
    }
}
