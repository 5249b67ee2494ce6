-- Dead-letter store of the DLX strategies db and default (dlx/MessageRecord, dlx/DLXService), route basedata.
-- fstatus: 0 stored, 1 being forwarded, 2 consumed on the target cluster. fcount: failed sends.
create table if not exists t_dlx_message (
    fid         bigint        not null primary key,
    fstatus     int           not null,
    fcreatetime timestamp,
    fupdatetime timestamp,
    fmessage    varbinary     not null,
    fregion     varchar(100),
    fqueue      varchar(255),
    fcount      int default 0 not null
);
create index if not exists idx_dlx_message_status on t_dlx_message (fstatus, fcount);
