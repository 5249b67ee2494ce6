/*
 * Connects MQ publishing and consuming to a distributed-transaction library that is reached only
 * through reflection on class names, so this code holds no compile-time reference to it. On the
 * publish side, createSimpleEc keeps one session per current database transaction id in ecInstance
 * until that transaction commits or rolls back, register adds the MQ publish service to that
 * session, and getXid reads the session's xid. On the consume side, the received and compensate
 * helpers check and mark progress by xid and seq, and endConsumer closes a consumed xid. A missing
 * class or method is wrapped in a RuntimeException that names the target. Errors thrown by the
 * invoked code are rethrown, except in allReceived and cleanHistory, which record them through
 * recordLog instead.
 */
package kd.bos.mq.support;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class KdtxSupport {

	/**
	 * Used only by recordLog, to warn when a log row cannot be written.
	 */
	private static final Log logger = LogFactory.getLog(KdtxSupport.class);

	/**
	 * Maps a transaction id to its session object, so every publish inside one transaction shares
	 * one session. Entries are removed by the commit listener added in createSimpleEc.
	 */
	private static final Map<Long, Object> ecInstance = new ConcurrentHashMap<>();

	/**
	 * System property read by isDtxEnable; when it is absent, the result is false.
	 */
	public static final String DTX_ENABLE = "mq.publish.kdtx.enable";
	/**
	 * System property read by endConsumer; when it is absent, history is cleaned.
	 */
	public static final String DTX_MQ_CLEAN_NOW = "kdtx.mq.history.clean.sync";
	private static final String DTXFACTORY = "kd.bos.kdtx.sdk.session.DtxFactory";
	private static final String CREATE_SIMPLE_EC = "createSimpleEc";
	private static final String LOCAL_TX_DB_HELPER = "kd.bos.kdtx.common.localtx.LocalTxDbHelper";
	private static final String IS_RECEIVED = "isReceived";
	private static final String RECEIVED = "received";
	private static final String ALL_RECEIVED = "allReceived";

	private static final String SIMPLE_EC_SESSION = "kd.bos.kdtx.sdk.session.simpleec.SimpleECSession";
	private static final String REGISTER = "register";
	private static final String SET_ROUTE_KEY = "setDbRoute";
	private static final String FIELD_CACHE = "dBTxIdXidCache";

	private static final String COMPENSATE_SERVICE = "kd.bos.kdtx.server.compensate.CompensateService";
	private static final String SECOND_COMPENSATE = "mqSecondCompensate";
	private static final String IS_MANUAL = "isManual";
	private static final String COMPENSATE_SUCCESS = "compensateSuccess";
	private static final String HISTORY_CLEANER = "kd.bos.kdtx.server.tasks.HistoryCleaner";
	private static final String CLIAN_HISTORY = "cleanSimpleECHistory";
	private static final String RELIABLE_MQ_COMPENSATE_SERVICE = "kd.bos.kdtx.server.compensate.ReliableMqCompensateService";
	private static final String CREATE_MQ_MANUAL_TRANS = "createMqManualTrans";
	private static final String MQ_SCENES_CODE = "mq_publisher";
	private static final String SERIALIZER = "kd.bos.bos.inner.MqSerialiazer";
	private static final String CLOUD_ID = "bos";
	private static final String APP_ID = "bos";
	private static final String SERVICE_NAME = "mqPublishService";

	/**
	 * Boolean.parseBoolean ignores case, so "TRUE" enables it, while any value other than "true"
	 * leaves it disabled.
	 */
	public static boolean isDtxEnable() {
		return Boolean.parseBoolean(System.getProperty(DTX_ENABLE, "false"));
	}

	/**
	 * routeKey is used only when the session is first created. Example: two calls in the same
	 * transaction with "a" and then "b" both return the session that was routed to "a".
	 */
	public static Object createSimpleEc(String routeKey) {
		Long id = TX.__getTXContext().id();
		// ConcurrentHashMap runs the mapping function at most once per id. If the function throws,
		// no entry is stored, so a later call in the same transaction tries again.
		return ecInstance.computeIfAbsent(id, k -> {
			try {
				Object ec = Class.forName(DTXFACTORY).getMethod(CREATE_SIMPLE_EC, String.class, String.class)
						.invoke(null, MQ_SCENES_CODE, SERIALIZER);
				setRouteKey(ec, DBRoute.of(routeKey));
				// Removing the entry on both outcomes ties each cached session to the life of its
				// transaction; without this, sessions for finished transactions would stay in the
				// map.
				TX.addCommitListener(new CommitListener() {
					public void onCommitted() {
						ecInstance.remove(id);
					}

					public void onRollbacked() {
						ecInstance.remove(id);
					}
				});
				return ec;
			} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
				throw new RuntimeException(
						"KdtxSupport createSimpleEc forName(" + DTXFACTORY + "#" + CREATE_SIMPLE_EC + ") fail:"
								+ e.getMessage(),
						e);
			} catch (InvocationTargetException e) {
				// Runtime exceptions thrown by the invoked method are rethrown unchanged so that
				// callers see their original type; checked exceptions are wrapped with this
				// message. The other reflective methods here follow the same pattern.
				String msg = String.format("createSimpleEc fail:%s", e.getTargetException().getMessage());
				if (e.getTargetException() instanceof RuntimeException) {
					throw (RuntimeException) e.getTargetException();
				}
				throw new RuntimeException(msg, e.getTargetException());
			}
		});
	}

	/**
	 * target must be an instance of the session class; otherwise Method.invoke throws
	 * IllegalArgumentException, which is not caught here.
	 */
	public static void setRouteKey(Object target, DBRoute dbRouteKey) {
		try {
			Class.forName(SIMPLE_EC_SESSION).getMethod(SET_ROUTE_KEY, DBRoute.class).invoke(target, dbRouteKey);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException(
					"KdtxSupport setRouteKey forName(" + SIMPLE_EC_SESSION + "#" + SET_ROUTE_KEY + ") fail:"
							+ e.getMessage(),
					e);
		} catch (InvocationTargetException e) {
			String msg = String.format("setRouteKey fail:%s", e.getTargetException().getMessage());
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}
	}

	/**
	 * Reads a static map field on the session class, hence get(null). The result is null when no
	 * xid has been stored for the current transaction id.
	 */
	public static String getXid() {
		if (TX.inTX()) {
			try {
				Map<Long, String> dBTxIdXidCache = (Map<Long, String>) Class.forName(SIMPLE_EC_SESSION)
						.getDeclaredField(FIELD_CACHE).get(null);
				return dBTxIdXidCache.get(TX.__getTXContext().id());
			} catch (IllegalAccessException | ClassNotFoundException | NoSuchFieldException e) {
				throw new RuntimeException(
						"KdtxSupport getXid forName(" + SIMPLE_EC_SESSION + "#" + FIELD_CACHE + ") fail:"
								+ e.getMessage(),
						e);
			}
		}
		// Reached only outside a transaction.
		throw new RuntimeException("No transaction exists(ensure call in TX)");
	}

	/**
	 * The cloud, app and service identifiers are fixed constants, so each registered branch names
	 * the same publish service; param and businessParams are passed through unchanged.
	 */
	public static void register(Object target, Object param, List<String> businessParams) {
		try {
			Class.forName(SIMPLE_EC_SESSION).getMethod(REGISTER, String.class, String.class, String.class, Object.class,
					List.class).invoke(target, CLOUD_ID, APP_ID, SERVICE_NAME, param, businessParams);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException("KdtxSupport register forName(" + DTXFACTORY + "#" + REGISTER + ") fail:"
					+ e.getMessage(), e);
		} catch (InvocationTargetException e) {
			String msg = String.format("register fail:%s", e.getTargetException().getMessage());
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}
	}

	/**
	 * Static lookup on the helper class, taking the same route, xid and seq key that received
	 * takes. The cast unboxes the returned Boolean.
	 */
	public static boolean isReceived(DBRoute dbRoute, String xid, long seq) {

		boolean isReceived;
		try {
			isReceived = (boolean) Class.forName(LOCAL_TX_DB_HELPER)
					.getMethod(IS_RECEIVED, DBRoute.class, String.class, long.class).invoke(null, dbRoute, xid, seq);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException(
					"KdtxSupport isReceived forName(" + LOCAL_TX_DB_HELPER + "#" + IS_RECEIVED + ") fail:"
							+ e.getMessage(),
					e);
		} catch (InvocationTargetException e) {
			String msg = String.format("isReceived fail:%s", e.getTargetException().getMessage());
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}
		return isReceived;
	}

	public static void received(DBRoute dbRoute, String xid, long seq) {
		try {
			Class.forName(LOCAL_TX_DB_HELPER).getMethod(RECEIVED, DBRoute.class, String.class, long.class).invoke(null,
					dbRoute, xid, seq);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException(
					"KdtxSupport received forName(" + LOCAL_TX_DB_HELPER + "#" + RECEIVED + ") fail:" + e.getMessage(),
					e);
		} catch (InvocationTargetException e) {
			String msg = String.format("received fail:%s", e.getTargetException().getMessage());
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}
	}

	/**
	 * Returns the boolean produced by the static compensate method for this xid and seq.
	 */
	public static boolean mqSecondCompensate(String xid, long seq) {
		boolean result;
		try {
			result = (boolean) Class.forName(COMPENSATE_SERVICE)
					.getMethod(SECOND_COMPENSATE, String.class, long.class).invoke(null, xid, seq);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException(
					"KdtxSupport secondCompensate forName(" + COMPENSATE_SERVICE + "#" + SECOND_COMPENSATE
							+ ") fail:" + e.getMessage(),
					e);
		} catch (InvocationTargetException e) {
			String msg = String.format("secondCompensate fail:%s", e.getTargetException().getMessage());
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}
		return result;
	}

	/**
	 * Asks the compensate service whether this xid and seq is in manual handling.
	 */
	public static boolean isManual(String xid, long seq) {
		boolean isManual;
		try {
			isManual = (boolean) Class.forName(COMPENSATE_SERVICE)
					.getMethod(IS_MANUAL, String.class, long.class).invoke(null, xid, seq);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException("KdtxSupport isManual forName(" + COMPENSATE_SERVICE + "#" + IS_MANUAL + ") fail:"
					+ e.getMessage(), e);
		} catch (InvocationTargetException e) {
			String msg = String.format("isManual fail:%s", e.getTargetException().getMessage());
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}
		return isManual;
	}

	/**
	 * Reports a successful compensation for this xid and seq to the same service.
	 */
	public static void compensateSuccess(String xid, long seq) {
		try {
			Class.forName(COMPENSATE_SERVICE).getMethod(COMPENSATE_SUCCESS, String.class, long.class).invoke(null, xid, seq);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException("KdtxSupport compensateSuccess forName(" + COMPENSATE_SERVICE + "#" + COMPENSATE_SUCCESS +") fail:"
					+ e.getMessage(), e);
		} catch (InvocationTargetException e) {
			String msg = String.format("compensateSuccess fail:%s", e.getTargetException().getMessage());
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}

	}

	/**
	 * Writes one audit row and swallows any failure, so a logging problem never interrupts the
	 * caller. Action type is 14, trigger type is 1, and the result is -1 for an error and 1
	 * otherwise.
	 */
	public static void recordLog(String xid, long seq, String errorMessage, boolean isError) {
		try {
			// Caps the remark at 1000 characters; a 1500-character message is stored as its first
			// 1000.
			if (!StringUtils.isEmpty(errorMessage) && errorMessage.length() > 1000) {
				errorMessage = errorMessage.substring(0, 1000);
			}
			String sql = "INSERT INTO t_cbs_dtx_logs (fid, fxid, fbranch_id, faction_type, ftrigger_type, fresult, fremark, ftraceid, fcreate_time)"
					+ "VALUES (?,?,?,?,?,?,?,?,NOW())";
			// The row id is generated in the application, not by the database.
			long id = ID.genLongId();
			Object[] params = new Object[] { id, xid, seq, 14, 1, isError ? -1 : 1, errorMessage,
					RequestContext.get().getTraceId() };
			DB.execute(DBRoute.base, sql, params);
		} catch (Exception e) {
			logger.warn("recordException fail", e);
		}

	}

	/**
	 * Missing reflection targets still throw, but an error thrown inside the cleaner is only
	 * logged, with seq 0.
	 */
	private static void cleanHistory(String xid) {
		try {
			Class.forName(HISTORY_CLEANER).getMethod(CLIAN_HISTORY, String.class).invoke(null, xid);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException("KdtxSupport cleanHistory forName(" + HISTORY_CLEANER + "#"
					+ CLIAN_HISTORY + ") fail:" + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			recordLog(xid, 0, "\"recordException fail" + e.getTargetException().getMessage(), true);
		}

	}

	/**
	 * Like cleanHistory, an error inside the helper becomes a log row with seq 0 rather than an
	 * exception.
	 */
	private static void allReceived(DBRoute dbRoute, String xid) {
		try {
			Class.forName(LOCAL_TX_DB_HELPER).getMethod(ALL_RECEIVED, DBRoute.class, String.class).invoke(null, dbRoute,
					xid);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException(
					"KdtxSupport allReceived forName(" + LOCAL_TX_DB_HELPER + "#" + ALL_RECEIVED + ") fail:"
							+ e.getMessage(),
					e);
		} catch (InvocationTargetException e) {
			recordLog(xid, 0, "allReceived fail" + e.getTargetException().getMessage(), true);
		}

	}

	/**
	 * A null route skips allReceived, and cleaning is skipped only when the property is set to a
	 * value other than "true". allReceived runs before cleanHistory, and cleanHistory can still
	 * throw when its class or method is missing.
	 */
	public static void endConsumer(DBRoute dbRoute, String xid) {
		if (dbRoute != null) {
			allReceived(dbRoute, xid);
		}
		if (Boolean.parseBoolean(System.getProperty(DTX_MQ_CLEAN_NOW, "true"))) {
			cleanHistory(xid);
		}
	}

	/**
	 * The message is changed before it is encoded: kdtx id is taken from the transaction tag, seq
	 * is reset to 0, and the real queue name and region are set. Doing this after encode would
	 * leave these values out of the bytes handed to the compensate service.
	 */
	public static void message2ManualCompensate(Message message, String region, String realQueueName) {
		message.setKdtxId(message.getTranscationTag());
		message.setSeq(0L);
		message.setRealQueueName(realQueueName);
		message.setRegion(region);
		byte[] bytes = MessageSerde.get().encode(message);
		try {
			Class.forName(RELIABLE_MQ_COMPENSATE_SERVICE)
					.getMethod(CREATE_MQ_MANUAL_TRANS, String.class, String.class, String.class, String.class,
							String.class, String.class, String.class, String.class, byte[].class)
					.invoke(null, message.getRouteKey(), message.getKdtxId(), CLOUD_ID, APP_ID, SERVICE_NAME,
							realQueueName, MQ_SCENES_CODE, SERIALIZER, bytes);
		} catch (IllegalAccessException | NoSuchMethodException | ClassNotFoundException e) {
			throw new RuntimeException(
					"KdtxSupport origin2Manual forName(" + RELIABLE_MQ_COMPENSATE_SERVICE + "#"
							+ CREATE_MQ_MANUAL_TRANS + ") fail:" + e.getMessage(),
					e);
		} catch (InvocationTargetException e) {
			String msg = String.format("origin2Manual fail:%s", e.getTargetException().getMessage());
			if (e.getTargetException() instanceof RuntimeException) {
				throw (RuntimeException) e.getTargetException();
			}
			throw new RuntimeException(msg, e.getTargetException());
		}
	}
}
