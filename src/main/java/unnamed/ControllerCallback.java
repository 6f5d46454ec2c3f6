/*
 * Callback bound to a controller: start runs onStart, and onFinish runs onStop at most once, using
 * the controller's running flag as the guard, then drops any stored listener.
 */
package unnamed;

final class ControllerCallback extends Callback{
	
	private StateListener listener;
	
	public ControllerCallback(Controller parent){
		super(parent);
		parent.running=false;
	}
	
	@Override
	public final void start(){
		controller.onStart();
	}
	
	@Override
	public final void setListener(StateListener listener){
		this.listener=listener;
	}
	
	@Override
	public final void onFinish(boolean status){
		if(!controller.running){
			// The flag is set before onStop runs, so a finish reported again during or after
			// onStop does not stop the controller twice.
			controller.running=true;
			controller.onStop();
		}
		if(listener!=null)listener=null;
	}

}
