-- Quotes database, schema version 2. Quotes and authors are invented for this app.
-- DbHelper runs one statement per ';' at a line end; lines starting with -- are skipped.
DROP TABLE IF EXISTS quotes;
DROP TABLE IF EXISTS authors;
DROP TABLE IF EXISTS category;
CREATE TABLE quotes (id INTEGER PRIMARY KEY, quote TEXT NOT NULL, author TEXT NOT NULL,
    status INTEGER NOT NULL DEFAULT 0, category TEXT NOT NULL);
CREATE TABLE authors (id INTEGER PRIMARY KEY, author TEXT NOT NULL, count INTEGER NOT NULL);
CREATE TABLE category (id INTEGER PRIMARY KEY, category TEXT NOT NULL, count INTEGER NOT NULL);
INSERT INTO quotes (quote, author, category) VALUES
('Love is the lamp we carry for each other when the road goes dark.', 'Maren Oakhollow', 'Love'),
('A kind word at breakfast is worth a bouquet at dinner.', 'Tobiah Wrenfield', 'Love'),
('We don''t fall in love so much as walk into it, one small step each day.', 'Delphine Orrick', 'Love'),
('Two cups of tea grow cold while two hearts grow warm.', 'Mira Castellow', 'Love'),
('Love is the habit of saving someone the better half of the pear.', 'Ansel Quarrin', 'Love'),
('The heart learns its best songs by listening to another.', 'Corwin Ashdale', 'Love'),
('A friend is the bench you find halfway up the hill.', 'Brina Tollemey', 'Friendship'),
('Good friends borrow your umbrella and return your sunshine.', 'Delmar Fenwhistle', 'Friendship'),
('Friendship is a garden where both people hold the watering can.', 'Maren Oakhollow', 'Friendship'),
('Old friends speak in half sentences and still say everything.', 'Tobiah Wrenfield', 'Friendship'),
('Share the last biscuit and you gain a friend for the whole tin.', 'Corwin Ashdale', 'Friendship'),
('A true friend walks in the rain with you instead of lending a coat from indoors.', 'Mira Castellow', 'Friendship'),
('Home is wherever your chair is still waiting by the fire.', 'Ansel Quarrin', 'Family'),
('Family is a quilt sewn from every argument we forgave.', 'Delphine Orrick', 'Family'),
('The kitchen table has heard more wisdom than any library.', 'Brina Tollemey', 'Family'),
('Every family has one drawer full of string and a thousand stories.', 'Delmar Fenwhistle', 'Family'),
('A brother''s laugh can mend what a whole week broke.', 'Maren Oakhollow', 'Family'),
('We set a plate for those who are late, because they are ours.', 'Tobiah Wrenfield', 'Family'),
('Hope is a small window that faces east.', 'Corwin Ashdale', 'Hope'),
('Even a bare branch is keeping a secret about spring.', 'Mira Castellow', 'Hope'),
('Tomorrow is a letter still sealed; keep it on the mantel.', 'Ansel Quarrin', 'Hope'),
('Plant one seed on a grey day and you have argued with the weather.', 'Delphine Orrick', 'Hope'),
('The tide that leaves the shore is already planning its return.', 'Brina Tollemey', 'Hope'),
('Hold your lantern a little higher and the path grows longer.', 'Delmar Fenwhistle', 'Hope'),
('Happiness hides in ordinary pockets, next to keys and crumbs.', 'Maren Oakhollow', 'Happiness'),
('A slow morning and warm bread can fix more than we admit.', 'Tobiah Wrenfield', 'Happiness'),
('Joy is the sound of a screen door on the first warm day.', 'Ansel Quarrin', 'Happiness'),
('Count the small lights, and the dark will lose the tally.', 'Corwin Ashdale', 'Happiness'),
('Laughter is the only luggage that gets lighter the more you carry.', 'Mira Castellow', 'Happiness'),
('Contentment is knowing which puddles are worth jumping in.', 'Delphine Orrick', 'Happiness'),
('Courage is buttoning your coat and opening the door anyway.', 'Brina Tollemey', 'Courage'),
('The first step squeaks the loudest; take it regardless.', 'Delmar Fenwhistle', 'Courage'),
('A trembling hand can still light the candle.', 'Maren Oakhollow', 'Courage'),
('Speak up once, and the next time your voice will know the way.', 'Tobiah Wrenfield', 'Courage'),
('Bold is simply shy that decided to go first.', 'Ansel Quarrin', 'Courage'),
('The mountain doesn''t shrink, but your boots get used to it.', 'Corwin Ashdale', 'Courage');
-- counts come from the quotes, so they always agree
INSERT INTO authors (author, count) SELECT author, COUNT(*) FROM quotes GROUP BY author ORDER BY author;
INSERT INTO category (category, count)
    SELECT category, COUNT(*) FROM quotes GROUP BY category ORDER BY category;
