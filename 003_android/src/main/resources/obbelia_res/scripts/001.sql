CREATE TABLE messages (
    id INTEGER PRIMARY KEY AUTOINCREMENT,
    service_id TEXT,
    app_id TEXT,
    user_id TEXT,
    shortcode TEXT,
    keyword TEXT,
    pricecode TEXT,
    product TEXT,
    billing_status INTEGER DEFAULT 0,
    created_at INTEGER,
    updated_at INTEGER
);
