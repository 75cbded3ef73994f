package prilera;

public class SimpleTimer implements Runnable{
	public volatile boolean active;//flag per interruzione esterna  
	public int delay=1000;//intervallo in msec 
	public SigListener listener;//listener da notificare, sender=this timer
	public String tag; //identificativo del timer
	public Object params;
	public SimpleTimer(String tag,SigListener listener,Object params){
		this.listener=listener;
		this.tag=tag;
		this.params=params;
	}
	public void boot(){
		Thread th=new Thread(this);
		th.start();
	}
	/**
	 * Waits delay before the first call. The listener runs on this thread, so a slow listener
	 * pushes back the next tick.
	 */
	public void run(){
		active=true;
		while(active){              
			try{ //pausa
				Thread.currentThread().sleep(delay);       
			}catch(Exception e){
				//interruzione di sistema...esce dal timer
				return;
			}
			//chiamata principale (NON e` un thread)
			if(listener!=null && active) listener.sendSig(tag,this,params);
		}
	}
	/**
	 * A sleep in progress is not cut short, so one more wait passes before the loop ends.
	 */
	public void bye(){ //si chiude in attesa dello stop effettivo
		active=false;
	}
}
