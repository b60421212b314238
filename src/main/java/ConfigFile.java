/*
 * Parses an INI-like text resource into a table of sections, each a table of string name/value
 * pairs. parse reads the whole stream as UTF-8, cuts it at line breaks and hands each line to
 * parseLine, which either switches the current section or stores a value into it. getValue and
 * getInt read the tables afterwards.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

public final class ConfigFile
{
	public Hashtable sections = new Hashtable();

	private Hashtable currentValues;

	private String currentSection;

	
	/**
	 * Returns null when either the section or the name is absent.
	 */
	public final String getValue(String section, String name)
	{

		Hashtable sectionValues = (Hashtable) sections.get(section);

		if (sectionValues == null) {
			return null;
		}

		return (String) sectionValues.get(name);

	}

	public final int getInt(String section, String name)
	{
		String value = getValue(section, name);
		if (value != null) {
			// A missing value yields 0; a non-numeric one throws NumberFormatException.
			return Integer.valueOf(value).intValue();
		}
		return 0;
	}

	
	/**
	 * start is inclusive and end exclusive; lines under two characters, such as blank ones, are
	 * dropped.
	 */
	void parseLine(String line, int start, int end)
	{
		if (end-start < 2) {
			return;

		}

		// "//" starts a comment line
		if (line.charAt(start) == '/' && line.charAt(start + 1) == '/') {
			return;

		}
		
		switch (line.charAt(start)) {
		
		
		// For example ":KEY" makes "KEY" current; naming a section again reuses its existing
		// table, so its values merge.
		case ':': // New section

			String newSection = line.substring(start + 1, end);

			if (newSection.equals(currentSection)) {
				return;
			}

			currentSection = newSection;
			
			currentValues = (Hashtable) sections.get(currentSection);
			
			if (currentValues == null) {
				currentValues = new Hashtable();
				sections.put(currentSection, currentValues);
				
			}

			return;

		default: // New value

			// Splits at the first '=' only, so "a=b=c" stores "b=c" under "a"; a later line with
			// the same name replaces the value, and spaces are kept.
			int equalSignIndex = line.indexOf("=", start);
			if (equalSignIndex >= 0 && equalSignIndex < end) {

				currentValues.put(line.substring(start, equalSignIndex),
						line.substring(equalSignIndex + 1, end));
			}

		}

	}

	/**
	 * Reads byte by byte to end of stream, then decodes as UTF-8; any exception yields null.
	 */
	static String readAll(InputStream in)
	{

	    String result = null;
	    try {
		    ByteArrayOutputStream stream = new ByteArrayOutputStream();
		    int b;
		    while ((b = in.read()) != -1) {
		      stream.write(b);
		    }
		    byte[] buffer = stream.toByteArray();
		    result = new String(buffer, "UTF-8");
	    } catch (Exception e) {
	    	
	    }
	    return result;

	  }

	void parse(InputStream s)
	{
        String text = readAll(s);

        final int n = text.length();

        int linestart = 0;

        for (int i = 0; i<n; ++i) {
            switch(text.charAt(i)) {

                case '\n':
                case '\r':
                    parseLine(text, linestart, i);
                    // a line break followed by '\n' counts as a single newline
                    if (i<n-1 && text.charAt(i+1) == '\n') i++;

                    linestart = i+1;
                    break;
                default:
                    break;
            }
        }
        // Parses a last line that has no trailing newline.
        if (linestart < n-1) {
            // Note: a final newline is not required
        	parseLine(text, linestart, n);
        }
	}

}
