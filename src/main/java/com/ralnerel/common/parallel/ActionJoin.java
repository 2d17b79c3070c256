/*
 * Runs a batch of ActionJob threads in parallel. Jobs are added, then execute starts every one and
 * joins each in turn, so it returns only after all jobs have finished. Callers read each job's
 * results through getActionJob. When clearing is on, which is the default, the list is emptied and
 * dropped after the joins.
 */
package com.ralnerel.common.parallel;

import java.util.ArrayList;

public class ActionJoin
{
	private ArrayList actions = null;

	private boolean m_isClear = true;
	public ActionJoin()
	{
		actions = new ArrayList();

	}

	public int getJobNum()
	{
		return actions.size();
	}

	public ActionJob getActionJob(int index)
	{
		if (  index >= getJobNum() )
		{
			return null;
		}
		else
		{
			try {
				return (ActionJob)actions.get(index);
			}
			catch(Exception e)
			{
				return null;
			}
		}
	}

	public void destory()
	{
		actions.clear();
		actions = null;
	}



	public void addAction(ActionJob act)
	{
		actions.add(act);
	}

	public void execute(boolean isClear)
	{
		m_isClear = isClear;
		execute();
	}

	//执行JOB
	public void execute()
	{
		ActionJob actjob = null;
		int i=0;
		// Every job is started before any join, so the jobs overlap instead of running one after
		// another.
		for (  i =0 ; i< actions.size() ; i++)
		{
			actjob = (ActionJob)actions.get(i);
			actjob.start();
		}
		//	join
		for (  i =0 ; i < actions.size() ; i++)
		{
			actjob = (ActionJob)actions.get(i);
			try {
				actjob.join();
			} catch (InterruptedException e)
			{
				e.printStackTrace();
			}

		}
		if (m_isClear)
		{
			actions.clear();
			actions = null;
		}

	}
}
