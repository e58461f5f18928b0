ALTER TABLE messages ADD COLUMN service_name TEXT;
ALTER TABLE messages ADD COLUMN optin_status INTEGER DEFAULT 0;
ALTER TABLE messages ADD COLUMN optin_keyword TEXT;
ALTER TABLE messages ADD COLUMN optin_shortcode TEXT;
ALTER TABLE messages ADD COLUMN optin_mtpattern TEXT;
ALTER TABLE messages ADD COLUMN optin_mopattern TEXT;
