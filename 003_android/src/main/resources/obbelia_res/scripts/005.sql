ALTER TABLE messages ADD COLUMN confirm_pattern TEXT;
ALTER TABLE messages ADD COLUMN failed_pattern TEXT;
