/*
 * Answers MQGrayManager's count queries from ConsumerStats rather than from the broker. A positive
 * active count is returned as is. Otherwise a change in the total counter since the last call
 * yields the nonzero sentinel 999. An unchanged total is tolerated for a set number of calls
 * before 0 is returned. Per-queue state lives in two maps shared by both public methods.
 */
package kd.bos.mq.support;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.mq.stat.ConsumerStats;

import org.ehcache.impl.internal.concurrent.ConcurrentHashMap;

public abstract class AbstractMQGrayForMqInterfaceNotAvaible implements MQGrayManager{
	private Map<String,AtomicLong> preTotalCountMap=new ConcurrentHashMap<>(2);
	private Map<String,AtomicInteger> waitTimesMap=new ConcurrentHashMap<>(2);
	private static final int NOTZERO=999;
	
	@Override
	public long messageCount(String region, String queueName) {
		return getCount(queueName, 30);
	}
	
	@Override
	public long consumerCount(String region, String queueName) {
		
		return getCount(queueName, 60);
	}

	private long getCount(String queueName, int seconds) {
		AtomicInteger waittimes=waitTimesMap.computeIfAbsent(queueName, k->new AtomicInteger(0));
		long activeCount=ConsumerStats.getActiveCount(queueName);
		if(activeCount>0) {
			waittimes.set(0);
			return activeCount;
		}else {
			long consumTotalCount=ConsumerStats.getTotalCount(queueName);
			AtomicLong preTotalCount=preTotalCountMap.computeIfAbsent(queueName, k->new AtomicLong(0));
			// On the first call the stored total starts at 0, so a queue whose total is still 0
			// goes straight to the waiting branch.
			if(preTotalCount.get()!=consumTotalCount) {
				preTotalCount.set(consumTotalCount);
				waittimes.set(0);//on active consumer,no judgment state
				return NOTZERO;
			}else {
				//judge state for timeout
				if(waittimes.getAndIncrement()<seconds) {
					return NOTZERO;
				}else {
					//timeout,mq maybe not avaible
					return 0;
				}
			}
			
				
		}
	}


}
