package com.peldaria.enterprise.tool.dpl.provided;

import java.io.FileReader;
import java.util.HashMap;
import java.util.Iterator;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;

/**
 * Data provider over a CSV file whose first row names the columns. Each later row is handed out
 * as a map from column name to cell.
 */
public class HashDPL {
	private Iterator<CSVRecord> records;

	public void setup(String file) throws Exception {
		CSVFormat format = CSVFormat.DEFAULT.builder().setHeader().setSkipHeaderRecord(true).build();
		records = format.parse(new FileReader(file)).iterator();
	}

	public boolean hasMoreData() {
		return records.hasNext();
	}

	public HashMap<String, String> getNextData() {
		return new HashMap<String, String>(records.next().toMap());
	}
}
