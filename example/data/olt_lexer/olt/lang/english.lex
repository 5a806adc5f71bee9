# words the rules of the OLT stand-in get wrong: word, stem, part of speech (tab separated)
wifi	wifi	NN
login	login	NN
logon	logon	NN
setup	setup	NN
data	data	NNS
news	news	NN
status	status	NN
email	email	NN
emails	email	NNS
configure	configure	VB
reset	reset	VB
sign-in	sign-in	NN
