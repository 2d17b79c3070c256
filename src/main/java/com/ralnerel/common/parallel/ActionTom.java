package com.ralnerel.common.parallel;

import com.ralnerel.common.CVarList;
import com.ralnerel.tom.utilities.TomToolkit;
import com.ralnerel.tom.Tom;

/**
 * Runs a Tom transaction: argv supplies one value per name, and the results are written into the
 * session.
 */
public class ActionTom extends ActionJob
{
	public int urlType = 1;
	public CVarList argv = null;

	public ActionTom()
	{
		super();
	}

	//执行JOB
	public void run()
	{
		Tom tObj = new Tom() ;

		try
		{

			tObj.set_TxnUrl(this.connect) ;
			tObj.set_UrlType(this.urlType) ;
			tObj.setConnType( "POST" );
			tObj.set_TxnID(this.tid) ;


			if (this.argv != null)
			{
				for(int i =0 ; i < this.argv.size() ;i++)
				{
					String vname = this.argv.getName(i);
					String value = this.argv.get(vname);
					tObj.setTA(vname,value);
				}
			}


			tObj.doTxn() ;
			// Transaction Completed: Get the result codes
			// provides further info on the results of the transaction

			this.retcode = tObj.get_TxnMsg();
			this.msg = tObj.get_SysMsg();
			TomToolkit.buildTomSoftoVar(tObj.getResultXML(),this.session);
			// Success requires both codes to be "0000".
			if (this.retcode.equals("0000") && this.msg.equals("0000"))
			{
				this.result=0;
			}
			else
			{
				this.result =-1;
			}


		}
		catch (Exception e)
		{
			// An exception fails the job with both codes set to 9995.
			retcode = "9995";
			msg = "9995";
			this.result = -1;
			
		}
		finally
		{
			tObj.dispose();
			tObj = null;
		}
	}

}
