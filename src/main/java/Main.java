/*
 * Command-line program that sends an SMS about an incident through an HTTP gateway and records
 * each send in a database. main takes ten arguments and reads database settings from a Spring XML
 * file under the given application path. It builds the destination list from the phone argument,
 * the incident's contact phone or both, and may replace the text with the latest public action. It
 * then posts the message with sendSms and stores the gateway response with insertHistoric, so the
 * insert must come after the send. The database helpers share the one Statement opened in main,
 * and the three database branches differ only in how they connect and in the SQL date function
 * they store.
 */
import com.microsoft.sqlserver.jdbc.SQLServerConnection;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class Main {	

	// para España -> +34
	private static String prefijo = "34";
		
	public Main() {
		super();
	}
	
	
	// PARAMETROS DE ENTRADA
	// $1 -> domainId
	// $2 -> login
	// $3 -> passwd
	// $4 -> senderId
	// $5 -> id del incidente
	// $6 -> PHONE (solo telef), USER (solo de la notificacion), BOTH (ambos)
	// $7 -> tipo de texto del mensaje (TEXT, ACTION)
	// $8 -> telefonos separados por comas
	// $9 -> texto del mensaje
	// $10 -> ruta de la aplicacion (contiene WEB-INF)
	
	public static void main(String[] args) {
		
		// With fewer than ten arguments the program does nothing and reports nothing.
		if (args.length>9) {
			
			String domainId = args[0];
			String login = args[1];
			String pwd = args[2];
			String senderId = args[3];
						
			// A non-numeric id throws NumberFormatException here, outside any try, so the program
			// ends with that exception.
			Integer id = Integer.parseInt(args[4]);
			String dest = args[5];
			String type = args[6];
			String phone = args[7];
			String text = args[8];
			
			String appPath = args[9];			
			// The path is joined without a separator, so appPath must end with a slash. A null
			// result, from a missing or empty file, skips the send entirely, even when phones were
			// passed as arguments.
			String dbFile = Main.loadFileContent(appPath + "WEB-INF/config/spring/applicationContext.xml");
			
			List<String> telefonos = new ArrayList<String>();
			
			// For ACTION the text is replaced later by getAction160, which does its own truncation
			// and accent replacement.
			if ("TEXT".equalsIgnoreCase(type))
			{
				// A text of 200 characters keeps its first 160.
				if (text.length()>160)
					text = text.substring(0,160);
					
				text = sustituirAcentos(text);
			}
			
			// TELEFONOS ESPECIFICOS RECIBIDOS COMO PARAMETROS
			if (("PHONE".equalsIgnoreCase(dest) || "BOTH".equalsIgnoreCase(dest)) && !"".equalsIgnoreCase(phone))
			{		
				// LIMPIANDO ESPACIOS
				phone = phone.replace(" ", "");
				// Each piece goes through getFormatPhone. An empty middle piece, as in "600,,700",
				// becomes just "34", because an empty string gets the prefix.
				String[] phones = phone.split(",");
				for (int i=0; i<phones.length; i++)
					telefonos.add(getFormatPhone(phones[i]));
			}
			
			// TELEFONOS SEGUN PARAMETROS
			if (dbFile!=null)
			{		
				// getXMLProperty returns "" for a property it cannot find, so a missing key
				// becomes an empty driver, URL or credential.
				String driver = Main.getXMLProperty("driverClass", dbFile);
				String dbUrl = Main.getXMLProperty("jdbcUrl", dbFile);
				String dbUser = Main.getXMLProperty("user", dbFile);
				String dbPassword = Main.getXMLProperty("password", dbFile);
				// Any driver other than the SQL Server and Oracle classes named below is handled
				// by the MySQL branch.
				String sgbd = "mysql";
				if ("com.microsoft.sqlserver.jdbc.SQLServerDriver".equalsIgnoreCase(driver))
					sgbd="sqlserver";
				else if ("oracle.jdbc.driver.OracleDriver".equalsIgnoreCase(driver))
						sgbd="oracle";
				
				try {
					if ("mysql".equalsIgnoreCase(sgbd))
					{
						Class.forName(driver);
						Connection con = DriverManager.getConnection(dbUrl,dbUser,dbPassword);
						Statement stmt = con.createStatement();
		
						String telf="";
						// For USER, BOTH or any other value, the incident's contact phone is added
						// as well. It is not checked against numbers already in the list.
						if (!"PHONE".equalsIgnoreCase(dest))
						{
							// TELEFONO USUARIO NOTIFICACION
							telf = getContactPhone(stmt,id);
							if (!"".equals(telf))
								telefonos.add(telf);
						}
						
						if ("ACTION".equalsIgnoreCase(type))
							text = getAction160(stmt,id);
							
						// ENVIO DEL MENSAJE A LOS TELEFONOS
						String response = sendSms(domainId,login,pwd,senderId,telefonos,text);
						
						// GUARDAR HISTORIAL ENVIO
						insertHistoric(stmt,id,telefonos,text,response,"NOW()");
											   				
						stmt.close();
						con.close();
					}
					else if ("sqlserver".equalsIgnoreCase(sgbd))
					{
						Class.forName(driver);
						// SQL Server takes the credentials inside the URL, and the cast needs that
						// driver's connection class.
						SQLServerConnection con = (SQLServerConnection)DriverManager.getConnection(dbUrl+";user="+dbUser+";password="+dbPassword);
						Statement stmt = con.createStatement();
						
						String telf="";
						if (!"PHONE".equalsIgnoreCase(dest))
						{
							// TELEFONO USUARIO NOTIFICACION
							telf = getContactPhone(stmt,id);
							if (!"".equals(telf))
								telefonos.add(telf);
						}
						
						if ("ACTION".equalsIgnoreCase(type))
							text = getAction160(stmt,id);
						
						// ENVIO DEL MENSAJE A LOS TELEFONOS
						String response = sendSms(domainId,login,pwd,senderId,telefonos,text);
						
						// GUARDAR HISTORIAL ENVIO
						insertHistoric(stmt,id,telefonos,text,response,"getDate()");
						
						stmt.close();
						con.close();
					}
					else if ("oracle".equalsIgnoreCase(sgbd))
					{
						Class.forName(driver);
						Connection con = DriverManager.getConnection(dbUrl,dbUser,dbPassword);
						Statement stmt = con.createStatement();
						
						String telf="";
						if (!"PHONE".equalsIgnoreCase(dest))
						{
							// TELEFONO USUARIO NOTIFICACION
							telf = getContactPhone(stmt,id);
							if (!"".equals(telf))
								telefonos.add(telf);
						}
						
						if ("ACTION".equalsIgnoreCase(type))
							text = getAction160(stmt,id);
						
						// ENVIO DEL MENSAJE A LOS TELEFONOS
						String response = sendSms(domainId,login,pwd,senderId,telefonos,text);
						
						// GUARDAR HISTORIAL ENVIO
						insertHistoric(stmt,id,telefonos,text,response,"sysdate");
						
						stmt.close();
						con.close();
					}
				}
				catch(Exception e) {
					// Errors are only printed. A failure after sendSms, for example in the insert,
					// leaves the SMS sent with no history row.
					e.printStackTrace();
				}
			}
		}		
	}
	
	/**
	 * Returns the text stored as the history response: "send_failed: " plus the exception message,
	 * "Unknown error" for a non-200 status, or the body with a decoded error appended.
	 */
	private static String sendSms(String domainId, String login, String pwd, String senderId, List<String> telefonos, String text)
	{
		// CREACION DEL CLIENTE HTTP.
	    HttpClient client = new HttpClient();
	    client.setStrictMode(true);
	    client.setTimeout(60000);
	    client.setConnectionTimeout(10000);

	    PostMethod post = null;
	    
	    // CONFIGURACION DEL MÉTODO (POST).
	    post = new PostMethod(System.getProperty("sms.url", "https://www.altiria.net/api/http"));
	    post.setRequestHeader("Content-type","application/x-www-form-urlencoded; charset=UTF-8");
	    
	    // CONFIGURACION DE PARAMETROS
	    Integer total_params = 6 + telefonos.size();
	    NameValuePair[] parametersList = new NameValuePair[total_params];
	    parametersList[0] = new NameValuePair("cmd","sendsms");
	    parametersList[1] = new NameValuePair("domainId",domainId);
	    parametersList[2] = new NameValuePair("login",login);
	    parametersList[3] = new NameValuePair("passwd",pwd);
	    parametersList[4] = new NameValuePair("senderId",senderId);
	    int i=5;
	    for (String telf : telefonos)
	    {
	    	parametersList[i] = new NameValuePair("dest",telf);
	    	i++;
	    }
	    parametersList[i] = new NameValuePair("msg",text);
	 	
	 	post.setRequestBody(parametersList);
	 	 	
	 	int httpstatus=0;
	 	String response = "";
	 	try { 	 		
	 		httpstatus = client.executeMethod(post); 
	 		response = post.getResponseBodyAsString();
	 	}
	 	catch(Exception e) { 
	 		// The finally block still releases the connection before this value is returned.
	 		return "send_failed: "+e.getMessage();
	 	}
	 	finally {
	 		post.releaseConnection(); 
	 	}

	 	if (httpstatus != 200)
	 		return "Unknown error";
	 	else
	 	{
	 		String cadena = response;
	 		// Example: the body "ERROR errNum:20\n" splits into "ERROR " and "20\n", and "20" is
	 		// parsed, so the result is the body followed by "-> Error en la autentificación". A
	 		// non-digit right after "errNum:" makes parseInt throw, and the exception reaches
	 		// main's catch.
	 		if (response != null && response.contains("ERROR"))
	 		{
	 			// Only the digits right after "errNum:" are read; a newline or text after them is kept
	 			// in the response.
	 			String[] errores = response.split("errNum:");
	 			if (errores.length>1)
	 				cadena += "-> "+getStatusError(Integer.parseInt(errores[1].split("\\D")[0]));
	 		}
	 		return cadena;
	 	}
	}
	
	/**
	 * Reads the file line by line, trims each line and joins the lines with "\n". The trimming
	 * lets getXMLProperty match indented tags. Returns null for an empty file or any read error.
	 */
	private static String loadFileContent(String pathname) {
		
		String content="";		
		
		File f = null;
		FileInputStream fiso = null;
		BufferedReader in = null;
		
		try {
			f = new File(pathname);
			fiso = new FileInputStream(f.getAbsoluteFile());			
			
			//read whole file
			in = new BufferedReader(new InputStreamReader(fiso));
			String str;
			
			while ((str = in.readLine()) != null) {
				str = str.trim();
				content += str+"\n";
			}
			
			in.close();
			
			if ("".equals(content))
				return null;
						
			return content;
		}
		catch(Exception e) 
		{
			try
			{
				// If the file could not be opened, in is still null and close throws; the inner
				// catch still returns null.
				in.close();
				return null;
			}
			catch(Exception ex) {
				return null;
			}			
		}
	}
	
	/**
	 * Returns the text between the first exact `<property name="X"><value>` and the next
	 * "</value>". For example `<property name="user"><value>sa</value>` gives "sa". The tags must
	 * sit together with no whitespace between them, and the property name is used as a regex in
	 * split.
	 */
	private static String getXMLProperty(String property, String xmlFile)
	{
		String pattern = "<property name=\""+property+"\"><value>";
		String[] textAux = xmlFile.split(pattern);
		String value = "";
		if (textAux.length>1)
		{
			String[] textAux2 = textAux[1].split("</value>");
			if (textAux2.length>1)
				value = textAux2[0];
		}
		return value;
	}
	
	/**
	 * Repeats padder's characters in front until the padding plus the input reach size, then
	 * appends the input. leftPad("7","0",4) gives "0007"; an input already at or over size is
	 * returned unchanged.
	 */
	private static String leftPad(String stringToPad, String padder, int size) {
		if (padder.length() == 0)
			return stringToPad;
		StringBuffer strb = new StringBuffer(size);
		StringCharacterIterator sci = new StringCharacterIterator(padder);
		while ( strb.length() < size - stringToPad.length() )
			for ( char ch = sci.first() ; ch != StringCharacterIterator.DONE  ; ch = sci.next() )
				if ( strb.length() < size - stringToPad.length() )
					strb.insert(strb.length(), String.valueOf(ch));
		return strb.append(stringToPad).toString();
	}

	/**
	 * Looks up the incident's project, then reads PHONE from that project's own table. Project 12
	 * gives incident_0012. The project id is read before the second query reuses the Statement,
	 * which closes the first ResultSet.
	 */
	private static String getContactPhone(Statement stmt, Integer id) throws Exception
	{
	    ResultSet rs = stmt.executeQuery("SELECT ID_PROJECT FROM incident WHERE ID_INCIDENT="+id);
	    if (rs.next())
	    {
	    	// TABLA DEL PROYECTO EN EL QUE SE ENCUENTRA EL INCIDENTE
		    String table_incident = "incident_"+leftPad(String.valueOf(rs.getInt("ID_PROJECT")),"0",4);

		    // TELEFONO DE CONTACTO
		    rs = stmt.executeQuery("SELECT PHONE FROM "+table_incident+" WHERE ID_INCIDENT="+id);
		    if (rs.next() && rs.getString("PHONE") != null)
		    	return getFormatPhone(rs.getString("PHONE"));
	    }
	    
	    // Also returned when the incident, its row in the project table or its phone is missing.
	    return "";
	}
	
	/**
	 * Takes the project with this title that has the highest ID_PROJECT, then the incident with
	 * that per-project number. Returns null if either lookup finds nothing.
	 */
	private static Integer getIdIncident(Statement stmt, Integer idIP, String title) throws Exception
	{
	    PreparedStatement ps = stmt.getConnection().prepareStatement("SELECT ID_PROJECT FROM project WHERE TITLE=? ORDER BY ID_PROJECT DESC");
	    ps.setString(1, title);
	    ResultSet rs = ps.executeQuery();
	    if (rs.next())
	    {
	    	Integer idProject = rs.getInt("ID_PROJECT");
		    rs = stmt.executeQuery("SELECT ID_INCIDENT FROM incident WHERE ID_INCIDENT_PROJECT="+idIP+" AND ID_PROJECT="+idProject);
	    	if (rs.next())
	    		return rs.getInt("ID_INCIDENT");
	    }
	    return null;
	}
	
	/**
	 * Uses the most recent public action, cuts it to 160 characters and replaces accents. Returns
	 * "" when the incident has no public action.
	 */
	private static String getAction160(Statement stmt, Integer id) throws Exception
	{
	    ResultSet rs = stmt.executeQuery("SELECT DESCRIPTION FROM incident_action WHERE IS_PUBLIC=1 AND ID_INCIDENT="+id+" ORDER BY ACTIONDATE DESC");

	    if (rs.next())
	    {
	    	String desc = rs.getString("DESCRIPTION");
	    	
	    	if (desc.length()>160)
	    		return sustituirAcentos(desc.substring(0,160));
	    	else 
	    		return sustituirAcentos(desc);
	    }

	    return "";
	}
	
	/**
	 * MAX over an empty table returns one row holding NULL, and getInt reads that as 0, so the
	 * first stored id becomes 1 after insertHistoric adds one. The initial value of 1 is used only
	 * if no row comes back.
	 */
	private static Integer getIdHistory(Statement stmt) throws Exception
	{
	    Integer idHistory = 1;

	    ResultSet rs = stmt.executeQuery("select MAX(ID_SMS_SEND) AS TOTAL FROM sms_send");
	    
	    if (rs.next())
	    {
	    	idHistory = rs.getInt("TOTAL");
	    }
	    
	    return idHistory;
	}
	
	private static void insertHistoric(Statement stmt, Integer id, List<String> telefonos, String text, String response, String date) throws Exception
	{
		// The id is the current maximum plus one, read in a separate query just before the insert.
		Integer idHistory = getIdHistory(stmt) + 1;
	
		// Numbers are joined with a trailing space, for example "34600111222 34600333444 ".
		String phone_list = "";
		for (String telf : telefonos)
			phone_list += telf+" ";

		// date es una funcion SQL de fecha actual, no un valor
		PreparedStatement ps = stmt.getConnection().prepareStatement("INSERT INTO sms_send (ID_SMS_SEND,ID_INCIDENT,PHONE_LIST,TEXT_SENDED,RESPONSE,SEND_DATE) VALUES(?,?,?,?,?,"+date+")");
		ps.setInt(1, idHistory);
		ps.setInt(2, id);
		ps.setString(3, phone_list);
		ps.setString(4, text);
		ps.setString(5, response);
		ps.executeUpdate();
		ps.close();
	}
	
	
	/**
	 * "+0034600111222" loses the plus and leading zeros and already starts with 34, so it stays
	 * "34600111222". "600111222" becomes "34600111222". A number longer than 10 digits without the
	 * prefix is left as it is.
	 */
	private static String getFormatPhone(String phone)
	{
		phone = phone.replace("+","");
		
		while(phone.startsWith("0"))
			phone = phone.substring(1,phone.length());
		
		if(!phone.startsWith(Main.prefijo) && phone.length()<=10)
			phone = Main.prefijo+phone;
		
		return phone;
	}
	
	/**
	 * Turns a gateway error number into a Spanish message; numbers not listed give "unknown".
	 */
	private static String getStatusError(Integer key)
	{
		String error = "unknown";
		
		switch(key)
		{
			case 1:
					error = "Error interno. Contactar con el soporte técnico";
					break;
			case 10:
					error = "Error en el formato del número de teléfono";
					break;
			case 11:
					error = "Error en el envío de los parámetros del comando o codificación";
					break;
			case 13:
					error = "El mensaje excede la longitud máxima permitida";
					break;
			case 14:
					error = "La petición HTTP usa una codificación de carácteres inválida";
					break;
			case 15:
					error = "No hay destinatarios válidos para enviar el mensaje";
					break;
			case 16:
					error = "Destinatario duplicado";
					break;
			case 17:
					error = "Mensaje vacío";
					break;
			case 20:
					error = "Error en la autentificación";
					break;
			case 22:
					error = "El remitente seleccionado para el envío no es válido";
					break;
			case 30:
					error = "La url y el mensaje superan la longitud máxima permitida";
					break;
			case 31:
					error = "La longitud de la url es incorrecta";
					break;
			case 32:
					error = "La url contiene caracteres no permitidos";
					break;
			case 33:
					error = "El puerto destino del SMS es incorrecto";
					break;
			case 34:
					error = "El puerto origen del SMS es incorrecto";
					break;
		}
		
		return error;
	}
	
	private static String sustituirAcentos(String cadena)
	{
		// The two strings run in parallel: the character at position i in acentos is replaced by
		// the character at position i in remplaz. Characters not listed stay unchanged.
		String acentos = "ÀÁÂÃÄÅàáâãäåÒÓÔÕÖØòóôõöøÈÉÊËèéêëÇçÌÍÎÏìíîïÙÚÛÜùúûüÿñÑ";
		String remplaz = "AAAAAAaaaaaaOOOOOOooooooEEEEeeeeCcIIIIiiiiUUUUuuuuynN";
		for (int i=0; i<acentos.length(); i++) 
		{
			String caracter = String.valueOf(acentos.charAt(i));
			if (cadena.contains(caracter))
				cadena = cadena.replace(acentos.charAt(i), remplaz.charAt(i));
		}
		return cadena;
	}
}
