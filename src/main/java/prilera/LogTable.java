package prilera;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

//gestione della tabella di log scaricati da un IG

public class LogTable {
	private Intellygreen dev_ig;
	private Vector logline_list;
	private LogHead[] loghead_list;
	private int head_count; //numero di colonne
	
	public int min_day=99999999; //min giorno loggato
	public int min_time; //min ora loggata (partendo dall'estremo min_day)
	public int max_day; //max giorno loggato
	public int max_time; //max ora loggata
	
	private int filt_day; //filtro iniziale
	private int filt_time;
	/**
	 * The dot does not cross line breaks, so each match is one line from its first to its last
	 * ';'. A line with fewer than two ';' is skipped and is not counted as a row.
	 */
	private static Pattern rexp_MET=Pattern.compile(";(.*);");
	private StringBuffer bufcsv;
	private boolean storecsv;
	private int csvline; //id riga da trasferire
	private LogAlarm[] al_list;
	private int al_count=0;
	
	//ig=dispositivo remoto di riferimento
	public LogTable(Intellygreen ig){
		dev_ig=ig;
		logline_list=new Vector();
		loghead_list=new LogHead[Glob.MAX_LOGHEAD];
	}
	
	//decodifica una stringa di log (da MET) 
	public int procMET(String s){
		return procMET(s,-1);
	}
	/**
	 * Rows 0 to 3 are headers: channel ids, flags, labels and units. Returns ERR_BADCOLS when one
	 * of them has a different column count from row 0, else 0. A maxday above 0 drops rows dated
	 * after that day.
	 */
	public int procMET(String s,int maxday){
		//1b_6_0_0_0_2 DS_0_1_1_1_1 LL_Ambiente_Monitor_Monitor_Monitor_Picco UM_°C_W_W_W_W
		Matcher m=rexp_MET.matcher(s);
		int line=0;
		int cols=-1;
		while(m.find()){
			String wholeline=m.group(0); //linea completa, compreso i delimitatori ;
			// The -1 limit keeps trailing empty fields, so ";1;;" gives ["1",""] and an empty last
			// column still counts.
			String[] arr=m.group(1).split(";",-1); //elimina i ; iniziale e finale della riga
			if(cols<0) head_count=cols=arr.length;
			if(arr.length!=cols && line<=3) return Glob.ERR_BADCOLS; //formato tabella non corretto!
			// The CSV gets only the label and unit header rows. csvline holds across calls, so
			// they are written once until activateCsvBuffer resets it.
			if(storecsv && csvline<2 && (line==2 || line==3)){ //salva la riga: non serve UTC
				bufcsv.append(wholeline+"\r\n");
				csvline++;
			}
			if(line<=3){
				//informazioni LogHead (flag, UM, etc)
				for(int i=0;i<cols;i++){
					switch(line){
						case 0: //id canale
							loghead_list[i]=new LogHead(dev_ig.serialid,Integer.parseInt(arr[i]));
							loghead_list[i].csvpos=i;
						break;
						case 1: //flags AFIR
							// The first character of the flag field is dropped before parsing.
							int flags=Integer.parseInt(arr[i].substring(1));
							loghead_list[i].setFlags(flags);
						break;
						case 2: //label
							loghead_list[i].label=arr[i];
						break;
						case 3: //UM
							loghead_list[i].setUM(arr[i]);
						break;
					}
				}			
			}else{			
				LogLine le=new LogLine(loghead_list);
				if(le.setValues(arr)){
					// Rows past maxday are dropped before the CSV append, so they never reach the
					// CSV.
					if(maxday>0 && le.day>maxday) continue; //ignora i day esterni, per evitare ritorni di risposte vuote
					if(storecsv){
						bufcsv.append(wholeline+"\r\n");
					}
					// Rows rejected by the filter below are already in the CSV. The filter moves
					// forward to each accepted row, so rows must arrive in ascending order, and
					// the last one is kept for the next call.
					if(filt_day>0){
						boolean fnew=(le.day>filt_day || (le.day==filt_day && le.time>filt_time));
						if(!fnew) continue; //scarta i record già scaricati
						filt_day=le.day;
						filt_time=le.time;
					}
					logline_list.add(le);
					if(le.day>max_day || (le.day==max_day && le.time>max_time)){
						max_day=le.day;
						max_time=le.time;
					}
					// min_day starts at 99999999, so the first row always sets min_day and
					// min_time.
					if(le.day<min_day || (le.day==min_day && le.time<min_time)){
						min_day=le.day;
						min_time=le.time;
					}
				}
			}
			line++;
		}	
		return 0;	
	}
	
	public int procUTF(String s,int maxday){
		return procMET(s,maxday);
	}
	//scarica il log da (day+hour+utc) (day,utc>). Usato per scaricare log!
	//daystop>day nel caso di scaricare di periodi
	//il numero di gg scaricati dipende dai giorni interi fra daystop e day
	public int fetchLog(int day,int daystop){
		int maxday=-1;
		int numdays;
		if(daystop<0){
			numdays=-daystop;
			if(numdays>dev_ig.cfg_ig_maxnumdays) numdays=dev_ig.cfg_ig_maxnumdays;		
		}else{
			//definisce il numero di gg interi scaricati
			long diff=TUtil.dateDiffInMillis(IgUtil.intToDate(day),IgUtil.intToDate(daystop));
			numdays=(int)(1+diff/86400000L);
			if(numdays>dev_ig.cfg_ig_maxnumdays) numdays=dev_ig.cfg_ig_maxnumdays;
			// Only the range form limits the days kept during parsing.
			maxday=daystop;
		}
		String s=dev_ig.getCommThread().doMET(day,numdays);
		int err=0;
		if(s!=null && s.length()>0){
			err=procMET(s,maxday);
			return err;
		}
		return Glob.ERR_COMM;	
	}
	/**
	 * Same day rules as fetchLog, but the request uses doUTF.
	 */
	public int fetchUTFLog(int day,int daystop){
		int maxday=-1;
		int numdays;
		if(daystop<0){
			numdays=-daystop;
			if(numdays>dev_ig.cfg_ig_maxnumdays) numdays=dev_ig.cfg_ig_maxnumdays;		
		}else{
			//definisce il numero di gg interi scaricati
			long diff=TUtil.dateDiffInMillis(IgUtil.intToDate(day),IgUtil.intToDate(daystop));
			numdays=(int)(1+diff/86400000L);
			if(numdays>dev_ig.cfg_ig_maxnumdays) numdays=dev_ig.cfg_ig_maxnumdays;
			maxday=daystop;
		}
		String s=dev_ig.getCommThread().doUTF(day,numdays);
		int err=0;
		if(s!=null && s.length()>0){
			err=procUTF(s,maxday);
			return err;
		}
		return Glob.ERR_COMM;	
	}
	
	//costruisce l'invocazione setDataLog per il gestore remoto della connessione (higeco/homeserver)
	public String buildSetDataLog(String id, String lblTable){
		if(logline_list.size()==0) return null;
		int start=0,stop=0;
		int period=0;
		//riga con tutti i parametri
		if (lblTable.equals("intellygreen")){
			period=900;
		}else{
			period=86400;
		}
		String res=HigecoFace.jsonKey("id",id)+","+HigecoFace.jsonKey("nome",id)+","+HigecoFace.jsonKey("lblTab",lblTable);
		res+=","+HigecoFace.jsonKey("periodoImp",period)+","+HigecoFace.jsonKey("periodoR",period);
		// These are placeholders because start and stop are known only after the row scan below.
		res+=","+"\"start\":#start#";
		res+=","+"\"stop\":#stop#";
		
			
		//trasferisce solo le colonne con LogHead::sendToRemote
		String lbl="";
		int p=0;
		// The utc and stato columns always come first. Only columns with sendToRemote follow.
		lbl=HigecoFace.JSON_UTC_LABEL+","+HigecoFace.JSON_STATO_LABEL;
		for(int i=0;i<head_count;i++){
			if(loghead_list[i].sendToRemote()) lbl=lbl+","+loghead_list[i].getJsonLabel();
		}
		res+=",\"lbl\":["+lbl+"]";
		//calcola la start e stop del periodo!
		String dati="";
		for(int i=0;i<logline_list.size();i++){
			LogLine le=(LogLine)logline_list.get(i);
			if(start==0 || le.utc<start) start=le.utc;
			if(stop==0 || le.utc>stop) stop=le.utc;
			if(dati.length()>0) dati=dati+",";
			dati=dati+le.getJsonLog();
		}
		res=res.replace("#start#",""+start);
		res=res.replace("#stop#",""+stop);
		res+=",\"dati\":["+dati+"]";
		return HigecoFace.buildAct("setDataLog",dev_ig.serialid).replace("#DATA#","{"+res+"}");
	}
	
	//elimina la tab log
	public void clear(){
		logline_list.clear();
		min_day=99999999;max_day=0;
		if(bufcsv!=null) bufcsv.setLength(0);
	}
	public int size() {
		return logline_list.size();
	}
	//attiva la produzione del CSV
	public void activateCsvBuffer(boolean f) {
		storecsv=f;
		bufcsv=(f) ? new StringBuffer() : null;
		csvline=0;
	}
	//contenuto del buffer CSV
	public String getCSvBuffer() {
		return (bufcsv!=null) ? bufcsv.toString() : "";
	}
	/**
	 * A day of 0 or less turns filtering off.
	 */
	public void setFilter(int filt_day,int filt_time){
		this.filt_day=filt_day;
		this.filt_time=filt_time;
	}
	//One-Shot per analizzare gli eventuali allarmi
	//fchanged=TRUE se c'è qualche allarme da salvare in "homeserver"
	public boolean processAlarms(){
		al_count=0;
		boolean fchanged=false;
		al_list=new LogAlarm[head_count];
		for(int i=0;i<head_count;i++){
			if(loghead_list[i]!=null && loghead_list[i].isAlarm()){		
				LogAlarm logal=new LogAlarm(dev_ig,loghead_list[i]);
				al_list[al_count++]=logal;
			}
		}
		//elabora la serie e cerca tutti i possibili allarmi scaricati
		for(int i=0;i<logline_list.size();i++){
			LogLine le=(LogLine)logline_list.get(i);
			for(int j=0;j<al_count;j++){
				LogAlarm logal=al_list[j];
				boolean f=logal.updateValue(le);
				fchanged|=f;
			}			
		}
		return fchanged;
	}
	//genera il comando (setAlarms) da trasferire ad homeserver (HIGECO)
	//se non ci sono allarmi modificati, ritorna una stringa vuota
	public String buildSetAlarms(){
		boolean fchanged=processAlarms();
		if(fchanged){
			String s="";
			String act="";
			for(int i=0;i<al_count;i++){
				LogAlarm al=al_list[i];
				if(al.fchanged){
					String r=al.getJson();
					if(r.length()>0){
						if(s.length()>0) s=s+",";
						s=s+r;
					}
					if(al.active){
						//cerco gli allarmi ancora "aperti"
						if(act.length()>0) act=act+",";
						act=act+al.utc_start;
					}
				}
			}
			s="{ \"CAMPI\":[\"nomeAlr\",\"start\",\"stop\",\"statoAlr\",\"livelloAlr\"],\"DATI\":["+s+"],\"ACTIVE\":["+act+"]}";
			String r=HigecoFace.buildAct("setAlarms",dev_ig.serialid);
			r=r.replace("#DATA#",s);
			return r;
		}
		return "";
	}
	//conferma gli allarmi appena inviati
	public void commitAlarms(){
		for(int i=0;i<al_count;i++){
			al_list[i].commit();
		}		
	}
}
